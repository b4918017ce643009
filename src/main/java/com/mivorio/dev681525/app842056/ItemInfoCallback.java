/*
 * Shows one item's track metadata in the owner's info dialog, with the title and description from
 * the item and the artist, album and genre from the metadata. Those three become empty strings
 * when the metadata is null.
 */
package com.mivorio.dev681525.app842056;

final class ItemInfoCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio373797 owner;

    ItemInfoCallback(Audio373797 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata ti) {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.infoTitle = item.title;
        if (ti != null) {
            owner.infoArtist = ti.artist;
            owner.infoAlbum = ti.album;
            owner.infoGenre = ti.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateInfoDialog();
        owner.infoReady = true;
        // The reset here comes after updateInfoDialog and after infoReady is set, while
        // ItemFallbackRunnable resets before filling.
        owner.resetInfoDialog();
        owner.showDialog(2);
    }
}
