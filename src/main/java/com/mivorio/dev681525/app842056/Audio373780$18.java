package com.mivorio.dev681525.app842056;

final class Audio373780$18 implements Runnable {
    final /* synthetic */ Audio373780 val$activity;
    final /* synthetic */ AudioItem val$item;

    Audio373780$18(Audio373780 activity, AudioItem item) {
        this.val$activity = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.val$activity.removeDialog(3);
        Audio373780.access$5300(this.val$activity);
        Audio373780.access$5500(this.val$activity);
        // Same outcome as the metadata callback given null: title and description from the item,
        // the rest blank.
        this.val$activity.trackInfoTitle = this.val$item.title;
        this.val$activity.trackInfoArtist = "";
        this.val$activity.trackInfoAlbum = "";
        this.val$activity.trackInfoYear = "";
        this.val$activity.trackInfoShoutcast = "";
        this.val$activity.trackInfoDescription = this.val$item.description;
        Audio373780.access$5100(this.val$activity);
        this.val$activity.showingTrackInfo = true;
        // Dialog 2 is shown only after every field and the flag are set.
        this.val$activity.showDialog(2);
    }
}
