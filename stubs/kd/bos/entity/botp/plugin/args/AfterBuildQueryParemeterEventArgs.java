// Stand-in for the platform: the source fields a conversion reads (the stand-in reads all, so
// adding one changes nothing).
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {

    public void addSrcField(String field) {
    }
}
