package ixvatra.plugin.dlna.huan.bean;

/**
 * The media a phone cast through SetAVTransportURI, as handed to the host player. Every text
 * field may be null when the metadata does not carry it.
 */
public final class MediaModel {

    private String url;
    private String title;
    private String artist;
    private String album;
    private String albumUri;
    private String objectClass;
    /** 7 = URL or video, 11 = photo, 15 = music. */
    private int type;
    private String ua;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumUri() {
        return albumUri;
    }

    public void setAlbumUri(String albumUri) {
        this.albumUri = albumUri;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }
}
