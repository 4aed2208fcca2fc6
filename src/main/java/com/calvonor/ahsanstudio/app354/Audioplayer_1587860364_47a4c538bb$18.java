package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860364_47a4c538bb$18 implements Runnable {
    final Audioplayer_1587860364_47a4c538bb activity;
    final AudioItem item;
    
    Audioplayer_1587860364_47a4c538bb$18(final Audioplayer_1587860364_47a4c538bb activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1587860364_47a4c538bb.access$5300(this.activity);
        Audioplayer_1587860364_47a4c538bb.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1587860364_47a4c538bb.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
