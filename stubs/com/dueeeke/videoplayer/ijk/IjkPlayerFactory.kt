// Stands in for DKPlayer (com.dueeeke; with the native ijkplayer, not served): plain stand-in, the choice of the ijk player in the
// configuration. VideoView always plays through Android's MediaPlayer.
package com.dueeeke.videoplayer.ijk

class IjkPlayerFactory private constructor() {

    companion object {
        fun create(): IjkPlayerFactory {
            return IjkPlayerFactory()
        }
    }
}
