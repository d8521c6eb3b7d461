package dradelor.sdk.support.track.plugin;

public final class R {

    private R() {}
}
