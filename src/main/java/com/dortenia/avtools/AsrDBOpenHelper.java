/*
 * Stores recognition segments in one SQLite table, current, in the database asr, mapping each row
 * to an AsrResultItem. An item is inserted once to get its row ID and later updated in place by
 * that ID. Rows are loaded back in the order the query returns them, with fresh positional
 * indexes, or deleted all at once.
 */
package com.dortenia.avtools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AsrDBOpenHelper extends SQLiteOpenHelper {
    public final String tableName="current";
    public final String idColumn="ID";
    public final String fileNameColumn="FILENAME";
    public final String startColumn="START";
    public final String endColumn="END";
    public final String textColumn="TEXT";
    public final String otherColumn="OTHER";
    public AsrDBOpenHelper(Context context) {
        super(context, "asr", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS current(ID INTEGER PRIMARY KEY AUTOINCREMENT, FILENAME TEXT, START INTEGER, END INTEGER,TEXT TEXT,OTHER TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Appends to dest without clearing it; the result is dest.size(), which also counts any items
     * already there, or 0 when the table is empty.
     */
    public int loadItems(ArrayList<AsrResultItem> dest){
        SQLiteDatabase database=getReadableDatabase();
        Cursor cursor=database.rawQuery("SELECT * FROM "+tableName,null);
        int index=0;
        if(cursor!=null){
            if(cursor.getCount()==0){
                cursor.close();
                return 0;
            }
            cursor.moveToFirst();
            do{
                AsrResultItem item=new AsrResultItem();
                item.setIndex(index++);
                // Positions 0 to 4 follow the column order in onCreate (ID, FILENAME, START, END,
                // TEXT), and OTHER is not read.
                item.setId(cursor.getInt(0));
                item.setFileName(cursor.getString(1));
                item.setStart(cursor.getInt(2));
                item.setEnd(cursor.getInt(3));
                item.setText(cursor.getString(4));
                dest.add(item);

            }while (cursor.moveToNext());
            cursor.close();
            return dest.size();
        }
        return 0;
    }

    public void clearItems(){
        SQLiteDatabase database=getWritableDatabase();
        // A null where-clause deletes every row; with AUTOINCREMENT, new IDs continue after the
        // old ones.
        database.delete(tableName,null,null);
        database.close();
    }

    /**
     * The ID comes from AUTOINCREMENT and is kept in item.id, so later updates find the row. OTHER
     * is stored as an empty string.
     */
    public void insertItem(AsrResultItem item){
        SQLiteDatabase database=getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(fileNameColumn,item.fileName);
        contentValues.put(startColumn,item.start);
        contentValues.put(endColumn,item.end);
        contentValues.put(textColumn,item.text);
        contentValues.put(otherColumn,"");
        // insert returns the new row ID, or -1 if it fails, and that value becomes item.id.
        item.id=(int)database.insert(tableName,null,contentValues);

        database.close();
    }

    /**
     * Changes only START, END and TEXT of the row whose ID equals item.id, and returns the number
     * of rows changed, 0 if none match.
     */
    public int updateItem(AsrResultItem item){
        SQLiteDatabase database=getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put(startColumn,item.start);
        contentValues.put(endColumn,item.end );
        contentValues.put(textColumn,item.text);
        return database.update(tableName,contentValues,"ID=?",new String[]{String.valueOf(item.id)});
    }
}
