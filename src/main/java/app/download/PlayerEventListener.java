/*
 * Bridges PlayerListener callbacks from an IndexedTsPlayer session into the VideoTextureView held
 * by a PlayerController. It imitates MediaPlayer listener calls (info, prepared, completion) by
 * passing a null MediaPlayer. States 2, 3 and 4 are handled as buffering, ready and ended. On an
 * error the player is rebuilt with prepareMediaPlayer and the position is kept in pendingSeek. The
 * first ready state of a session marks the view prepared, applies the size, runs any pending seek
 * and sets play-when-ready.
 */
package app.download;

import android.media.MediaPlayer;

import app.player.PlayerController;
import c.VideoSize;
import c.PlaybackException;
import c.PlayerListener;
import j.PlayerEngineImpl;

public final class PlayerEventListener implements PlayerListener {

   public final IndexedTsPlayer session;
   public final PlayerController controller;

   public PlayerEventListener(IndexedTsPlayer session, PlayerController controller) {
      this.session = session;
      this.controller = controller;
  }

  @Override
  public final void onIsPlayingChanged(boolean isPlaying) {
      if (isPlaying) {
         // When playback starts, maybeFinishSeek gets a chance to complete a seek that is still
         // outstanding.
         this.session.maybeFinishSeek();
      }
  }

  @Override
  public final void onVideoSizeChanged(VideoSize videoSize) {
      // Width and height are kept in videoWidth and videoHeight; onPlaybackStateChanged() reads them back for
      // setVideoSize when state 3 arrives.
      int width = videoSize.width;
      IndexedTsPlayer session = this.session;
      session.videoWidth = width;
      int height = session.videoHeight = videoSize.height;
      PlayerController controller = this.controller;
      // The size is stored on the session even when the view is detached.
      if (controller.isAttached()) {
         VideoTextureView player = (VideoTextureView)controller.view;
         player.setVideoSize(width, height);
      }
  }

  @Override
  public final void onPlayerError(PlaybackException error) {
      IndexedTsPlayer session = this.session;
      if (!session.released) {
         PlayerController controller = this.controller;
         VideoTextureView videoView = (VideoTextureView)controller.view;
         if (controller.isAttached()) {
            int position;
            // During a seek the target is kept instead of the current position, so the rebuilt
            // player resumes where the user was seeking to.
            if (videoView.player.seeking) {
               position = videoView.player.seekTargetMs;
            } else {
               position = (int) Math.max(0L, videoView.player.exoPlayer.getCurrentPosition());
            }

            // pendingSeek is applied by the first ready state handled in onPlaybackStateChanged.
            videoView.pendingSeek = position;
            videoView.player.release();
            videoView.player = null;
            videoView.tsIndex = null;
            videoView.prepared = false;
            videoView.prepareMediaPlayer();
         }
      }
  }

  @Override
  public final void onPlaybackStateChanged(int state) {
      PlayerController controller = this.controller;
      VideoTextureView videoView = (VideoTextureView)controller.view;
      IndexedTsPlayer session = this.session;
      PlayerEngineImpl exoPlayer = session.exoPlayer;
      // Callbacks that arrive after release are ignored.
      if (session.released) {
         return;
      }

      boolean buffering = state == 2;
      if (controller.isAttached()) {
         final MediaPlayer.OnInfoListener infoListener = videoView.infoListener;
         if (infoListener != null) {
            // Every state other than 2 reports buffering end, including ready and ended.
            infoListener.onInfo((MediaPlayer)null, buffering ? MediaPlayer.MEDIA_INFO_BUFFERING_START : MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
         }
      }

      // firstReadyHandled makes this block run only for the first state 3 of a session.
      if (state == 3 && !session.firstReadyHandled) {
         session.firstReadyHandled = true;
         if (controller.isAttached()) {
            videoView.prepared = true;
            videoView.setVideoSize(videoView.player.videoWidth, videoView.player.videoHeight);
            MediaPlayer.OnPreparedListener preparedListener = videoView.preparedListener;
            if (preparedListener != null) {
               preparedListener.onPrepared((MediaPlayer)null);
            }

            if (controller.isAttached()) {
               int pendingSeek = videoView.pendingSeek;
               // The seek runs only for a positive pendingSeek and only when no seek is in
               // progress.
               if (pendingSeek > 0 && !videoView.player.seeking) {
                  videoView.player.seekTo(pendingSeek);
               }

               boolean playWhenReady;
               // Playback starts only if it was requested and a surface exists.
               if (videoView.playWhenReady) {
                  if (videoView.surface != null) {
                     playWhenReady = true;
                  } else {
                     playWhenReady = false;
                  }
               } else {
                  playWhenReady = false;
               }

               videoView.player.setPlayWhenReady(playWhenReady);
            }
         }
      }

      if (state == 3) {
         session.maybeFinishSeek();
      }

      if (state == 4) {
         // While seeking, playback only counts as ended once the target reaches the end of the media.
         if (session.seeking) {
            long duration = exoPlayer.l();
            // The sentinel -9223372036854775807 from l() maps to 0, and other values are capped at
            // Integer.MAX_VALUE. For example, with 60000, a seek target of 59000 is below 59999,
            // so the ended state is ignored.
            if (session.seekTargetMs < (duration == -9223372036854775807L ? 0 : (int) Math.min(2147483647L, duration)) - 1) {
               return;
            }
         }

         session.playWhenReady = false;
         if (session.seeking) {
            // x(false) is called before finishSeek when the end is reached while seeking.
            exoPlayer.x(false);
            session.finishSeek();
         }

         if (controller.isAttached()) {
            videoView.playWhenReady = false;
            AudioFocusHelper audioFocusHolder = videoView.audioFocusHolder;
            if (audioFocusHolder != null) {
               audioFocusHolder.releaseFocusIfIdle();
            }

            // The completion listener gets null because no MediaPlayer is involved.
            MediaPlayer.OnCompletionListener completionListener = videoView.completionListener;
            if (completionListener != null) {
               completionListener.onCompletion((MediaPlayer)null);
            }
         }
      }
  }
}
