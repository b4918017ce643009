/*
 * Fills the owner's info dialog from the item alone when no track details are at hand. It closes
 * dialog 3, clears the request, takes the title and description from the item, leaves the other
 * fields empty, marks the info ready and shows dialog 2.
 */
package com.mivorio.dev681525.app842056;

final class ItemFallbackRunnable implements Runnable {
    private final AudioItem item;
    private final Audio373797 owner;

    ItemFallbackRunnable(Audio373797 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearInfoRequest();
        owner.resetInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.updateInfoDialog();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
