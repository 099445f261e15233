package syronor.hitpoint.seven;

/* This class defines build infos -debug enabled flag and build date. */

public final class BuildInfo {

    public	static boolean debugEnabled = false;
    public 	static String buildDate = "2014/11/05 14:13";
}
