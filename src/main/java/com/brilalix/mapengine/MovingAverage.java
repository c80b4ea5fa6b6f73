/*
 * Averages the last five integer samples using a circular window and a running sum, so adding a
 * sample and reading the average both take constant time.
 */
package com.brilalix.mapengine;

public final class MovingAverage {
    private int lastValue = 0;

    private int sum = 0;
    private int count = 0;
    private int index = 0;
    private boolean filled = false;
    private int size = 5;
    
    private int[] window = new int[size];

    public MovingAverage() {
        /* clear the samples */
        for (int i = 0; i < this.size; i ++) this.window[i] = 0;
    }
    
    public final int getAverage() {
        // Integer division truncates, so samples 3 and 4 give 7 / 2 = 3. With no samples it
        // returns 0.
        return count != 0 ? sum / count : 0;
    }
    
    public final void addSample(int value) {
        /* remove the oldest sample from the sum */
        if (filled) {
            sum -= window[index];
        }

        window[index] = value;
        sum += window[index];
        index ++;
        if (count < size) count ++;
        
        /* wrap around to make moving window */
        if (index >= size) {
            index = 0;
            filled = true;
        }
        
    }

}
