/*
 * Success listener that forwards one field of the task result to a sink. Kind 0 expects an
 * ErrorResult and passes its tag. Any other kind expects a TokenResult and passes its value, so a
 * result of the wrong type throws ClassCastException.
 */
package unnamed;

import com.google.android.gms.tasks.OnSuccessListener;

public final class SuccessDispatcher implements OnSuccessListener<Object> {
    public final int kind;
    public final ResultSink target;

    public SuccessDispatcher(ResultSink target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0: target.accept(((ErrorResult) result).tag); return;
            default: target.accept(((TokenResult) result).value); return;
        }
    }
}
