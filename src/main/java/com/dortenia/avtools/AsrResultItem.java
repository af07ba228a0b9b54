/*
 * Holds one recognised segment: the source file name, start and end values, text and database row
 * ID, plus a position index that the table does not store.
 */
package com.dortenia.avtools;

public class AsrResultItem {
    public int index;
    public int id;
    public String fileName="";
    public int start=0;
    public int end=0;
    public String text="";
    public boolean flagged=false;
    public int extra=0;

    /**
     * id stays 0 until insertItem assigns the row ID.
     */
    AsrResultItem(int index, String fileName, int start,int end,String text){
        this.index=index;
        this.fileName=new String(fileName);
        this.start=start;
        this.end=end;
        this.text=text;
        this.flagged=false;
    }

    AsrResultItem() {

    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
