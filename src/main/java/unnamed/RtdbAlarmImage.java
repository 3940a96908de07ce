package unnamed;

/**
 * Value of one alarm image node in the Realtime Database (alarms/{user}/{camera}/images/{day}/{time}),
 * read with DataSnapshot.getValue(RtdbAlarmImage.class): alarm value (av), night vision (nv), block
 * count "XxY" (bc), small image size "WxH" (si) and block values (bv).
 */
public class RtdbAlarmImage {
    private String av;
    private boolean nv;
    private String bc;
    private String si;
    private String bv;

    /**
     * getValue needs this no-argument constructor and the get/set pairs. The accessor names decide
     * the node keys, so renaming one stops that key being read.
     */
    public RtdbAlarmImage() {}

    public String getAv() { return av; }
    public void setAv(String av) { this.av = av; }
    public boolean getNv() { return nv; }
    public void setNv(boolean nv) { this.nv = nv; }
    public String getBc() { return bc; }
    public void setBc(String bc) { this.bc = bc; }
    public String getSi() { return si; }
    public void setSi(String si) { this.si = si; }
    public String getBv() { return bv; }
    public void setBv(String bv) { this.bv = bv; }
}
