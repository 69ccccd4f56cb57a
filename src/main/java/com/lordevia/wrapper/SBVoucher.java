/*
 * Records a voucher's life as three millisecond timestamps (received, opened, redeemed) plus the
 * send event and message identifiers. The getters box the primitive long fields, and the setters
 * unbox them. toString shows only the receive time.
 */
package com.lordevia.wrapper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SBVoucher   implements Serializable {

    public Long getReceiveDate() {
        return receiveDate;
    }

    /**
     * The Long is unboxed into a primitive, so passing null throws NullPointerException; the same
     * holds for the other two date setters.
     */
    public void setReceiveDate(Long receiveDate) {
        this.receiveDate = receiveDate;
    }

    public Long getOpenDate() {
        return openDate;
    }

    public void setOpenDate(Long openDate) {
        this.openDate = openDate;
    }

    public Long getRedeemDate() {
        return redeemDate;
    }

    public void setRedeemDate(Long redeemDate) {
        this.redeemDate = redeemDate;
    }

    /**
     * Epoch milliseconds, because toString passes receiveDate straight to new Date.
     */
    long receiveDate;
    long openDate;
    long redeemDate;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSendEventId() {
        return sendEventId;
    }

    public void setSendEventId(String sendEventId) {
        this.sendEventId = sendEventId;
    }

    String sendEventId;
    String messageId;


    public SBVoucher() {

    }

    public SBVoucher(HashMap<String,String> userData, long receiveDate, long openDate, long redeemDate, String sendEventId, String messageId) {
        this.receiveDate=receiveDate;
        this.openDate=openDate;
        this.redeemDate=redeemDate;
        this.sendEventId = sendEventId;
        this.messageId= messageId;
    }


    /**
     * Describes a voucher that has only been received: openDate and redeemDate start at 0.
     */
    public SBVoucher(long receiveDate, String sendEventId, String messageId) {
        this.receiveDate=receiveDate;
        this.openDate=0;
        this.redeemDate=0;
        this.sendEventId = sendEventId;
        this.messageId= messageId;

    }




         /**
          * Formats receiveDate as day-month-year with 24-hour time in the default time zone. For
          * example, 0 in a UTC zone gives "01-01-1970 00:00:00".
          */
         @Override
        public String toString(){
        Date date =  new Date(receiveDate);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        return sdf.format(date);
      }


}
