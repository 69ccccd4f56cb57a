package com.lordevia.wrapper;

/**
 * One audio buffer; mFilledSize tells how many bytes of mData hold data.
 */
public class SBBufferData {
    /**
     * Public so the recorder and decoder fill and read it directly; its length is fixed at
     * construction.
     */
    public byte[] mData;
    private int mFilledSize;

    public SBBufferData(int size) {
        mData = new byte[size];
    }

    public int getFilledSize() {
        return mFilledSize;
    }

    public void setFilledSize(int filledSize) {
        mFilledSize = filledSize;
    }
}
