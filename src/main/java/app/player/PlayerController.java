package app.player;

import app.download.VideoTextureView;

/**
 * The view handle an IndexedTsPlayer reports to. It counts as attached while the view's generation
 * is still the one it was built with; VideoTextureView.release() bumps the generation.
 */
public final class PlayerController extends e1.f_2 {
    public final VideoTextureView view;
    public final int generation;

    public PlayerController(VideoTextureView view, int generation) {
        super(0, 0);
        this.view = view;
        this.generation = generation;
        c_3 = view;
    }

    public boolean isAttached() {
        return view.generation == generation;
    }

    @Override
    public boolean c() {
        return isAttached();
    }
}
