// Stands in for DKPlayer (com.dueeeke; with the native ijkplayer, not served): plain stand-in, takes the
// configuration set at start-up, which VideoView (always Android's MediaPlayer) does not need.
package com.dueeeke.videoplayer.player

object VideoViewManager {

    fun setConfig(config: VideoViewConfig) {}
}
