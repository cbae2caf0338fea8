/*
 * Adds up System.nanoTime intervals over repeated start/end pairs and counts the completed runs,
 * so an average per run can be read.
 */
package com.telnotia.byteChat.test;

import com.telnotia.byteChat.Log.Log;

public class TimerForTest {
    private final String TAG = "TEST_TIMER";
    private long startTime;
    private long endTime;
    private long totalTime=0;
    private long no_of_run =0;
    private boolean isRunning=false;

    public TimerForTest() {

    }

    /**
     * A second start while running is only logged, so the first start time is kept.
     */
    public void startTimer(){
        if(!isRunning){
            startTime = System.nanoTime();
            isRunning =true;
        }else{
            Log.e(TAG,"already running");
        }
    }

    public void endTimer(){
        if(isRunning){
            endTime = System.nanoTime();
            isRunning =false;
            no_of_run++;
            totalTime+=(endTime-startTime);
        }else {
            Log.e(TAG,"No timer running!");
        }
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getNo_of_run() {
        return no_of_run;
    }

    /**
     * With no completed runs this is 0.0/0, which yields NaN.
     */
    public double get_avg_time(){
        return 1D*totalTime/no_of_run;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
