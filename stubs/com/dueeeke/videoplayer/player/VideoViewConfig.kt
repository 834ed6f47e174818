// Stands in for DKPlayer (com.dueeeke; with the native ijkplayer, not served): plain stand-in, the players' configuration, kept by VideoViewManager and
// not used (VideoView always plays through Android's MediaPlayer and writes no log of its own).
package com.dueeeke.videoplayer.player

import com.dueeeke.videoplayer.ijk.IjkPlayerFactory

class VideoViewConfig private constructor() {

    companion object {
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder {

        fun setLogEnabled(enabled: Boolean): Builder {
            return this
        }

        fun setPlayerFactory(factory: IjkPlayerFactory): Builder {
            return this
        }

        fun build(): VideoViewConfig {
            return VideoViewConfig()
        }
    }
}
