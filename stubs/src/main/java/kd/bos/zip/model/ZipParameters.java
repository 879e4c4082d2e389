// Stand-in for the host platform: the settings of one entry added to a zip file (zip4j underneath).
package kd.bos.zip.model;

public class ZipParameters extends net.lingala.zip4j.model.ZipParameters {
}
