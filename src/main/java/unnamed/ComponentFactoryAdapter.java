/*
 * Builds a component from a dependency container, and kind picks the branch. Kind 0 assembles a
 * ComponentController from the container's Context, the app handle's name, a provider, a deferred
 * value and the Executor bound to qualifier. Kind 1 hands qualifier and container to
 * FirebaseMessagingRegistrar, and any other kind hands them to RemoteConfigRegistrar.
 */
package unnamed;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;
import com.google.firebase.remoteconfig.RemoteConfigRegistrar;

import java.util.concurrent.Executor;

public final class ComponentFactoryAdapter implements ComponentFactory {

    public final int kind;
    public final QualifiedType qualifier;

    public ComponentFactoryAdapter(QualifiedType qualifiedType, int i) {
        this.kind = i;
        this.qualifier = qualifiedType;
    }

    @Override
    public final Object create(LocalBroadcaster container) {
        switch (this.kind) {
            case 0:
                return new ComponentController((Context) container.get(Context.class), ((AppHandle) container.get(AppHandle.class)).getName(), container.getProvider(CalendarItemStyle.class), container.getDeferred(InfoSource.class), (Executor) container.getQualified(this.qualifier));
            case 1:
                return FirebaseMessagingRegistrar.a(this.qualifier, container);
            default:
                return RemoteConfigRegistrar.a(this.qualifier, container);
        }
    }
}
