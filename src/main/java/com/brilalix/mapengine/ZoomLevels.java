/*
 * Keeps an ascending list of scale levels together with a current value and its index. Every
 * insert and remove adjusts that index so it keeps pointing at the same level. The constructor
 * fills the list from a fixed progression; addLevelsForScale and removeLevelsForScale add or drop
 * progression levels near a given scale. selectNearest moves the current position to the level
 * closest to a value.
 */
package com.brilalix.mapengine;

import java.util.Vector;

public final class ZoomLevels {
    /**
     * Integer levels in ascending order without duplicates, all within 100..500000000.
     */
    public Vector levels = new Vector();
    public int currentValue;
    public int currentIndex;

    /**
     * Fills 250, 500, 1000, 2500, 5000, 10000, 25000 and so on up to 250000000, adds 500000000,
     * then selects 25000. insertLevel never shifts currentIndex while filling, because
     * currentValue is still 0.
     */
    public ZoomLevels() {
        // levels follow a 1-2.5-5 progression starting at 250
        double[] factors = new double[]{2.5D, 2.0D, 2.0D};
        int factorIndex = 1;
        int level = 250;
        while (level <= 250000000) {
            this.insertLevel(level);
            level = (int) ((double) level * factors[factorIndex]);
            if (++factorIndex >= 3) {
                factorIndex = 0;
            }
        }

        this.insertLevel(500000000);
        this.currentValue = 25000;
        this.currentIndex = 0;
        while (this.currentIndex < this.levels.size() && (Integer) this.levels.get(this.currentIndex) != this.currentValue) {
            ++this.currentIndex;
        }
    }

    /**
     * Ties keep the earlier, smaller level; for example, 1750 lies 750 from both 1000 and 2500 and
     * selects 1000. An empty list makes the final get throw.
     */
    public final void selectNearest(int value) {
        int nearest = 0;
        long bestDistance = 2147483647L;

        for (int index = 0; index < this.levels.size(); ++index) {
            if (Math.abs((Integer) this.levels.get(index) - value) < bestDistance) {
                bestDistance = Math.abs((Integer) this.levels.get(index) - value);
                nearest = index;
            }
        }

        this.currentIndex = nearest;
        this.currentValue = (Integer) this.levels.get(this.currentIndex);
    }

    public final void addLevel(int value) {
        this.insertLevel(value);
    }

    public final void removeLevel(int value) {
        this.removeValue(value);
    }

    /**
     * Adds only progression levels from scale / 6 to scale * 12; for example, scale 10000 adds
     * 2500, 5000, 10000, 25000, 50000 and 100000.
     */
    public final void addLevelsForScale(int scale) {
        double[] factors = new double[]{2.5D, 2.0D, 2.0D};
        int factorIndex = 1;
        int level = 250;
        while (level <= 500000000) {
            if (level >= scale / 6 && level <= scale * 12) {
                this.insertLevel(level);
            }

            level = (int) ((double) level * factors[factorIndex]);
            if (++factorIndex >= 3) {
                factorIndex = 0;
            }
        }
    }

    /**
     * Removes every level in the same range that addLevelsForScale uses, including levels that
     * were added one by one.
     */
    public final void removeLevelsForScale(int scale) {
        int index = 0;
        while (index < this.levels.size()) {
            if ((Integer) this.levels.get(index) >= scale / 6 && (Integer) this.levels.get(index) <= scale * 12) {
                this.removeValue((Integer) this.levels.get(index));
            }

            // after a removal the next level has moved into this slot and is checked again
            if (index < this.levels.size() && (Integer) this.levels.get(index) >= scale / 6 && (Integer) this.levels.get(index) <= scale * 12) {
                continue;
            }

            ++index;
        }
    }

    public final void insertLevel(int value) {
        // Values outside 100..500000000 and duplicates are ignored. Inserting below currentValue
        // shifts currentIndex: with levels 250, 500, 1000 and 1000 current at index 2, inserting
        // 750 moves it to index 3.
        if (value >= 100 && value <= 500000000) {
            int index = 0;
            try {
                while (index < this.levels.size() && (Integer) this.levels.get(index) < value) {
                    ++index;
                }
            } catch (IndexOutOfBoundsException e) {
            }

            if (index == this.levels.size() || (Integer) this.levels.get(index) != value) {
                this.levels.add(index, value);
                if (value < this.currentValue) {
                    ++this.currentIndex;
                }
            }
        }
    }

    /**
     * Removes only the first match. Removing a level below currentValue moves currentIndex down
     * one, so it still points at the current level.
     */
    public final void removeValue(int value) {
        int index = 0;
        while (index < this.levels.size()) {
            if ((Integer) this.levels.get(index) != value) {
                ++index;
                continue;
            }

            this.levels.remove(index);
            if (value < this.currentValue && this.currentIndex != 0) {
                --this.currentIndex;
            }

            break;
        }
    }
}
