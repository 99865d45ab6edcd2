package com.mivorio.dev546104.app987706;

/**
 * Fallback that shows dialog 2 with only the item's title and track type; all other fields are
 * blanked.
 */
final class Audio545850$18 implements Runnable {
    final Audio545850 owner;
    final AudioItem val$driverItem;

    @Override
    public final void run() {
        owner.removeDialog(3);
        com.mivorio.dev546104.app987706.Audio545850.access$5300(owner);
        com.mivorio.dev546104.app987706.Audio545850.access$5500(owner);
        owner.trackTitle = val$driverItem.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.streamName = "";
        owner.trackType = val$driverItem.trackType;
        com.mivorio.dev546104.app987706.Audio545850.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio545850$18(Audio545850 audio545850, AudioItem audioitem) {
        owner = audio545850;
        val$driverItem = audioitem;
    }
}
