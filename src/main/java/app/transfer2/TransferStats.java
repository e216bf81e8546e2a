/*
 * Two shared counters, upload and download, turn bytes and elapsed time into a bytes-per-second
 * estimate with a 1 MiB/s floor.
 */
package app.transfer2;

import android.os.SystemClock;

public class TransferStats
{
    public static class SpeedCounter
    {
        public long totalBytes;
        public long lastTickMillis;
        public long elapsedMillis;
        /**
         * Starts at 5 MiB/s and keeps that value until updateEstimate first has enough data.
         */
        public long speedEstimate = 5 * 1024 * 1024;

        public void addBytes(long totalBytes)
        {
            // Bytes are stored times 1000 so that dividing by milliseconds gives bytes per second.
            this.totalBytes += 1000 * totalBytes;
            long current = SystemClock.elapsedRealtime();
            // Adds time since the last tick; markTick must run before the first addBytes, or the
            // time since boot is counted because lastTickMillis starts at 0.
            elapsedMillis += current - lastTickMillis;
            lastTickMillis = current;
        }

        /**
         * Updates only after 2000 ms and the 5 MiB stored threshold; 6 MiB over 3000 ms stores
         * 6291456000, giving 2097152 bytes per second.
         */
        public void updateEstimate()
        {
            if (elapsedMillis >= 2000 && totalBytes >= 5 * 1024 * 1024)
            {
                speedEstimate = totalBytes / elapsedMillis;
                //限制最小网速为 1MB/s
                if (speedEstimate < 1 * 1024 * 1024)
                {
                    speedEstimate = 1 * 1024 * 1024;
                }
            }
        }

        public long getSpeedEstimate()
        {
            return speedEstimate;
        }

        /**
         * Clears the counts but keeps speedEstimate and lastTickMillis.
         */
        public void reset()
        {
            elapsedMillis = 0;
            totalBytes = 0;
        }

        public void markTick()
        {
            lastTickMillis = SystemClock.elapsedRealtime();
        }
    }

    public static SpeedCounter uploadStats = new SpeedCounter();
    public static SpeedCounter downloadStats = new SpeedCounter();

    public static SpeedCounter getUploadStats()
    {
        return uploadStats;
    }

    public static SpeedCounter getDownloadStats()
    {
        return downloadStats;
    }

    public static void resetStats()
    {
        uploadStats.reset();
        downloadStats.reset();
    }
}
