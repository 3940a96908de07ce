/*
 * One click listener class for the videos preview screen. The kind fixed at construction picks
 * which static handler of the fragment gets the click.
 */
package unnamed;

import android.view.View;

import cz.renrotix.securitycamera.monitor.VideosPreviewFragment;

public final class PreviewButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final VideosPreviewFragment target;

    public PreviewButtonClickListener(VideosPreviewFragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Kinds 0 to 4 map in order to save, share, navigation, play and speed. Any other value,
        // including a negative one, triggers delete.
        switch(kind) {
            case 0: VideosPreviewFragment.onSaveClicked(target, view); return;
            case 1: VideosPreviewFragment.onShareClicked(target, view); return;
            case 2: VideosPreviewFragment.onNavigationClicked(target, view); return;
            case 3: VideosPreviewFragment.onPlayClicked(target, view); return;
            case 4: VideosPreviewFragment.onSpeedClicked(target, view); return;
            default: VideosPreviewFragment.onDeleteClicked(target, view); return;
        }
    }
}
