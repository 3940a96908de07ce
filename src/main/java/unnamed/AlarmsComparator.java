/*
 * Detects motion between two camera frames. It splits both frames into a grid of blocks set by
 * camConfig and scores each block by the variance of its per-pixel colour difference.
 * compareImages fills a row-major score array, one entry per block. isPositiveAlarm reads that
 * array with the same indexing, so both must use the same configuration. Blocks above the
 * sensitivity are clustered into groups of neighbouring blocks. An alarm needs one group that is
 * large enough while the total count of such blocks stays within the configured maximum.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Point;

import cz.renrotix.securitycamera.common.SCException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to compare images
 */

public class AlarmsComparator {
    private final CameraSettingsManager camConfig;

    public AlarmsComparator(CameraSettingsManager camConfig) {
        this.camConfig = camConfig;
    }

    public int[] compareImages(Bitmap bImgReference, Bitmap bImgNew) throws SCException {
        long start = System.currentTimeMillis();
        // The all-zero array keeps the result shaped like a real comparison, so it can still be
        // passed to isPositiveAlarm.
        if (bImgReference == null) {
            // no reference image, so assuming no alarm
            return new int[camConfig.getBlockCount()];
        }

        // Returns null, not an array, when sizes differ; the error is reported but nothing is
        // thrown.
        if (bImgNew.getWidth() != bImgReference.getWidth() || bImgNew.getHeight() != bImgReference.getHeight()) {
            ErrorReporter.report("Cannot compare bitmaps due to different sizes");
            return null;
        }

        int[] refBlockInt = new int[camConfig.getBlockSize()]; // to store colors of current block
        int[] newBlockInt = new int[camConfig.getBlockSize()]; // to store colors of current block
        int[] blockDiffs = new int[camConfig.getBlockCount()]; // to store check results

        int blockSizeX = camConfig.getBlockSizeX();
        int blockSizeY = camConfig.getBlockSizeY();
        int nBlocksX = camConfig.getBlockCountX();
        int nBlocksY = camConfig.getBlockCountY();
        // Despite the names, the outer loop walks block rows and the inner loop walks block
        // columns. Masked blocks are skipped and keep a score of 0.
        for (int x = 0; x < nBlocksY; x++) {
            for (int y = 0; y < nBlocksX; y++) {
                if (camConfig.isMaskedBlock(y, x)) {
                    // skip this block
                    continue;
                }

                // Compute color difference
                if (bImgNew.getWidth() >= bImgNew.getHeight()) {
                    // landscape orientation
                    bImgReference.getPixels(refBlockInt, 0, blockSizeX, y * blockSizeX, x * blockSizeY, blockSizeX, blockSizeY);
                    bImgNew.getPixels(newBlockInt, 0, blockSizeX, y * blockSizeX, x * blockSizeY, blockSizeX, blockSizeY);
                } else {
                    // portrait orientation (swapping x and y)
                    bImgReference.getPixels(refBlockInt, 0, blockSizeY, x * blockSizeY, y * blockSizeX, blockSizeY, blockSizeX);
                    bImgNew.getPixels(newBlockInt, 0, blockSizeY, x * blockSizeY, y * blockSizeX, blockSizeY, blockSizeX);
                }

                // check variance over blocks
                int blockVar = compareBlocksVar(refBlockInt, newBlockInt);

                // Row-major index: with 4 blocks per row, the block in row 2, column 1 goes to 1 +
                // 2*4 = 9.
                blockDiffs[y+x*nBlocksX]= blockVar;
            }
        }

        Log2.logInfo("Images compared in %dms", System.currentTimeMillis()-start);
        return blockDiffs;
    }

    /**
     * Scores a block by the variance of the per-pixel difference, summed over red, green and blue;
     * alpha bits are ignored. Because the mean is subtracted, a uniform shift scores 0: if every
     * pixel is 10 redder, red gives 100 - 10*10 = 0.
     */
    private int compareBlocksVar(int[] aBlockReference, int[] aBlockNew) {
        int nPixels = aBlockReference.length;

        int refPixel;
        int newPixel;

        int r, g, b;
        int rSum=0, gSum=0, bSum=0;
        // Squared sums are long; each squared channel difference is at most 255*255 = 65025.
        long r2Sum=0, g2Sum=0, b2Sum=0;
        for (int i=0 ; i<nPixels; i++) {
            refPixel = aBlockReference[i];
            newPixel = aBlockNew[i];

            // get separate colors
            b = (refPixel & 0xFF) - (newPixel & 0xFF);
            g = (refPixel >> 8 & 0xFF) - (newPixel >> 8 & 0xFF);
            r = (refPixel >> 16 & 0xFF) - (newPixel >> 16 & 0xFF);

            // do the stats
            rSum += r;
            gSum += g;
            bSum += b;

            r2Sum += r*r;
            b2Sum += b*b;
            g2Sum += g*g;
        }

        // Integer division truncates each mean toward zero, and an empty block would throw
        // ArithmeticException here.
        int rAvg=rSum/nPixels;
        int gAvg=gSum/nPixels;
        int bAvg=bSum/nPixels;

        // compute final variance
        double r_var = (r2Sum/(double)(nPixels)) - Math.pow(rAvg, 2);
        double g_var = (g2Sum/(double)(nPixels)) - Math.pow(gAvg, 2);
        double b_var = (b2Sum/(double)(nPixels)) - Math.pow(bAvg, 2);
        // Caps the result at 15 bits, so 40000 becomes 32767.
        return Math.min(0x7FFF, (int)Math.round(b_var+g_var+r_var));
    }

    /**
     * True for the four side neighbours of (bx, by) and for the same cell; diagonal blocks do not
     * count.
     */
    private boolean isNeighboringSides(Point a, int bx, int by) {
        return (a.y == by && Math.abs(a.x - bx) <= 1) || (a.x == bx && Math.abs(a.y - by) <= 1);
    }

    /**
     * Appends the point to the first group that accepts it, or else starts a new single-point
     * group. Groups are never merged, so a point touching two groups joins only the first.
     */
    private void addToGroups(List<List<Point>> groups, int x, int y, int neighboringLevel) {
        for (List<Point> s : groups) {
            if (belongsToGroup(s, x, y, neighboringLevel)) {
                s.add(new Point(x, y));
                return;
            }
        }
        List<Point> t = new ArrayList<>();
        t.add(new Point(x,y));
        groups.add(t);
    }

    private boolean belongsToGroup(List<Point> group, int x, int y, int neighboringLevel) {
        // Level 0 makes every point join the first group, so all alarm blocks form one group. A
        // negative level skips every member and returns false, so each point forms its own group.
        if (neighboringLevel == 0) {
            return true;
        }
        for (Point a : group) {
            if (neighboringLevel < 0) {
                continue;
            }
            if (isNeighboringSides(a, x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if there is an alarm (i.e. the difference in images is too big)
     */
    public boolean isPositiveAlarm(int[] blockVars, int sensitivity) {
        int nBlocksX = camConfig.getBlockCountX();
        int nBlocksY = camConfig.getBlockCountY();

        int score = 0;
        int idx;

        List<List<Point>> alarmGroups = new ArrayList<>();
        for (int x = 0; x < nBlocksY; x++) {
            for (int y = 0; y < nBlocksX; y++) {
                idx = y+x*nBlocksX;
                if (camConfig.isMaskedBlock(idx)) {
                    // skip this block
                    continue;
                }
                // count blocks above the sensitivity threshold
                if (blockVars[idx] > sensitivity) {
                    score += 1;
                    // Passes column then row, so each Point holds the column as x and the row as
                    // y.
                    addToGroups(alarmGroups, y, x, camConfig.getBlockCountNeighboring());
                }
            }
        }
        for (List<Point> g : alarmGroups) {
            // Example: with a minimum of 3 and a maximum of 10, three side-by-side blocks raise an
            // alarm, but 12 blocks never do, because the total exceeds the maximum.
            if (g.size() >= camConfig.getBlockCountMinAlarmBlocks() && score <= camConfig.getBlockCountMaxAlarmBlocks()) {
                return true;
            }
        }
        return false;
    }

}
