package com.bridario.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a process-wide log sink that writes timestamped lines to one file. Nothing is written
 * except between openFile and closeFile.
 */
public class FileLogger implements LogSystem.LogSink{
    private static FileLogger instance;
    private boolean logging = false;
    private FileWriter writer;
    private File file;
    private String filePath = "";

    public static FileLogger getInstance(){
        if(instance == null)
            instance = new FileLogger();
        return instance;
    }
    private String formatTimestamp(LogItem logItem){
        Date date = new Date(logItem.getTimestamp());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(date) + " ";
    }


    @Override
    public void log(LogItem logItem) {
        if(logging){
            //handle log rotation
            if(file.length() > 1024000){
                closeFile();
                openFile(filePath);
            }
            if(logItem.getLevel() == LogSystem.LogLevel.VERBOSE){
                return;
            }
            String logString = logItem.getText(null);
            String formatted = formatTimestamp(logItem) + logString  + "\r\n";
            try {
                writer.write(formatted);
                // Each line is flushed as it is written, so it reaches the file without waiting
                // for close.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Returns true if the log was closed, and false if the log was either already closed or
    there was an error closing the log
     */
    public boolean closeFile(){
        boolean wasClosed = false;
        if(logging){
            try {
                writer.flush();
                writer.close();
                logging = false;
                wasClosed = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return wasClosed;
    }

    /*
    Returns true if the log was opened, and false if the log was either already open or
    there was an error opening the log
    */
    public boolean openFile(String filePath){
        boolean wasOpened = false;
        // An already open log keeps its current path, and the new path is ignored.
        if(!logging) {
            this.filePath = filePath;
            file = new File(this.filePath);
            if (file.exists()) {
                file.delete();
            }
            try {
                writer = new FileWriter(file, true);
            } catch (IOException e) {
                e.printStackTrace();
                return wasOpened;
            }
            logging = true;
            wasOpened = true;
        }
        return wasOpened;
    }
}
