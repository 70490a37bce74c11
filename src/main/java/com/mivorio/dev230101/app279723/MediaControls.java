package com.mivorio.dev230101.app279723;

// SKELETON(issue 3)
final class MediaControls {
    enum Command { SEEK_TO }
}
