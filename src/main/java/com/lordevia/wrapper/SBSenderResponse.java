/*
 * Holds a parsed response whose "data" array becomes a list of SenderItem entries, plus a status
 * code. getListSBMessage turns that list, in order, into SBObjectMessage entries for a
 * spinner-style picker.
 */
package com.lordevia.wrapper;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SBSenderResponse implements Serializable {

    @SerializedName("data")
    List<SenderItem> itemList;

    Integer status;

    public List<SenderItem> getItemList() {
        return itemList;
    }

    public void setItemList(List<SenderItem> itemList) {
        this.itemList = itemList;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }




    /**
     * Creates one SBObjectMessage per item: key is the message id parsed as an int, value is the
     * short message, position is the index. For example, an item with id "42" at index 0 gives key
     * 42, position 0. itemList must be non-null, and every id must be a decimal integer, or
     * parseInt throws NumberFormatException. An empty list returns an empty list.
     */
    public List<SBObjectMessage> getListSBMessage()
    {
        List<SBObjectMessage> lstMessage= new ArrayList<>();

        for(int i=0; i<this.itemList.size();i++)
        {
            SBObjectMessage newObj= new SBObjectMessage();
            String tempShortMsg= this.itemList.get(i).getShortMessage();
            Integer tempmsg_id = Integer.parseInt(this.itemList.get(i).getMessageId());

            newObj.key=tempmsg_id;
            newObj.value=tempShortMsg;
            newObj.position=i;
            lstMessage.add(newObj);
            Log.d("bbbtext, spinner i: "  , i + ", "+ "tempextraMessage : "+this.itemList.get(i).getMessageExtra());
            Log.d("bbbtext, spinner i: "  , i + ", "+ "tempShortMsg : "+ tempShortMsg);
        }

        return lstMessage;
    }



}
