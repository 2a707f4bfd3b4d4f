/*
 * Holds a byte array: setData replaces it with a new array of the first n bytes of its argument,
 * and getData returns that array itself rather than a copy.
 */
package ralrorel;

final class DataBuffer
{
    private byte[] data;
    public int length;

    DataBuffer() {
        this.data = new byte[0];
    }

    private void copyFrom(final byte[] srcDatas, final int nDataLength) {
        System.arraycopy(srcDatas, 0, this.data = new byte[nDataLength], 0, nDataLength);
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setData(final byte[] data, final int n) {
        System.arraycopy(data, 0, this.data = new byte[n], 0, n);
    }
}
