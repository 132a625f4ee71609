/*
 * Describes a scanner: its product code, serial number and three firmware version numbers. These
 * start as ProductId's default code, an empty string and zeros.
 */
package fingerprint.device;

public class ScannerInfo {

    public ProductId product;
    public String serialNumber;
    public int firmwareMajor;
    public int firmwareMinor;
    public int firmwareBuild;

    public ScannerInfo() {
        product = new ProductId();
        serialNumber = "";
        firmwareMajor = 0;
        firmwareMinor = 0;
        firmwareBuild = 0;
    }

}
