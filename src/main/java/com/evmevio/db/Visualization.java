/*
 * A DbObject row of the visualization table that holds one sample's max and min values and its
 * low, mid and high band values, each read back as an int.
 */
package com.evmevio.db;

public class Visualization extends DbObject{
    public Visualization(int primaryKey){
        // Each object builds its own table instance, so its name and cached FIELDS are not shared
        // with other rows.
        super(primaryKey,new VisualizationTable());
    }
    
    public Visualization(){
        super(new VisualizationTable());
    }
    
    public int getMaxVal(){
        // Read through getDouble, so a missing column or a stored null gives 0.
        return (int)getDouble(((VisualizationTable)this.getTable()).KEY_MAXVAL);
    }
    
    public int getMinVal(){
        return (int)getDouble(((VisualizationTable)this.getTable()).KEY_MINVAL);
    }
    public int getLowFrequency(){
        return (int)getDouble(((VisualizationTable)this.getTable()).KEY_LOWFREQ);
    }
    
    public int getMidFrequency(){
        return (int)getDouble(((VisualizationTable)this.getTable()).KEY_MIDFREQ);
    }
    
    public int getHiFrequency(){
        return (int)getDouble(((VisualizationTable)this.getTable()).KEY_HIFREQ);
    }
}
