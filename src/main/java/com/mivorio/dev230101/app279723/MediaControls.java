/*
 * Puts each optional command behind supports, so a caller asks supports(SEEK_TO) before calling
 * seekTo with an int position.
 */
package com.mivorio.dev230101.app279723;

/**
 * The transport controls a player may offer beyond play, pause and stop. supports tells whether
 * the player offers a command now; a live stream, or a player not yet prepared, cannot seek.
 */
interface MediaControls {

    enum Command { SEEK_TO }

    boolean supports(Command command);

    void seekTo(int position);
}
