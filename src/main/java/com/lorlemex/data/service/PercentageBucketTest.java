/*
 * Assigns the user at random to one of several numbered test buckets, weighted by a pipe-separated
 * list of integers. A second pipe-separated list can map a bucket number to another. The bucket is
 * drawn once in the constructor and then kept. Buckets are numbered from 1, and a malformed or
 * empty weight list gives bucket 1.
 */
package com.lorlemex.data.service;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PercentageBucketTest {
	
    private final String _testName;
    private final int _numBuckets;
    private final int _bucketReassignment[];
    private int userBucket;

    public PercentageBucketTest(final String testName, final String bucketPercentages) {
        this(testName, bucketPercentages, null);
    }

    public PercentageBucketTest(final String testName, final String bucketPercentages, String newBucketFormat) {
        _testName = testName;

        String[] bucketPercentagesString = splitBuckets(bucketPercentages);
        // An empty weight string still counts as one bucket.
        _numBuckets = Math.max(bucketPercentagesString.length, 1);
        userBucket=parseConfiguration(bucketPercentagesString);
        
        if (newBucketFormat == null || TextUtils.isEmpty(newBucketFormat)) {
        	_bucketReassignment = null;
        } else {
	        String[] bucketReassignmentString = splitBuckets(newBucketFormat);
	        // The reassignment list must have one entry per weight. A different count turns
	        // reassignment off, so getBucketReassigned returns its input.
	        if (bucketReassignmentString.length != bucketPercentagesString.length) {
	            // something is wrong
	            _bucketReassignment = null;
	        } else {
	            _bucketReassignment = parseReassignment(bucketReassignmentString);
	        }
        }

    }

    private String[] splitBuckets(final String bucketsString) {
        String[] strValues = TextUtils.isEmpty(bucketsString) ? new String[0]
                : bucketsString.split("\\|");
        return strValues;
    }

    /**
     * An entry that is not a number, or is 0 or less, becomes its own 1-based position, e.g.
     * "3|x|0" gives [3, 2, 3].
     */
    private int[] parseReassignment(String[] bucketReassignmentString) {
        int[] result = new int[bucketReassignmentString.length];
        for (int i = 0; i < bucketReassignmentString.length; i++) {
            int bucketValue = 0;
            try {
                bucketValue = Integer.parseInt(bucketReassignmentString[i]);
                if (bucketValue <= 0) {
                    bucketValue = i + 1;
                }
            } catch (NumberFormatException nfe) {
                bucketValue = i + 1;
            }

            result[i] = bucketValue;
        }
        return result;
    }

    private int parseConfiguration(String[] bucketPercentages) {
        int selectedBucket = 1;
        if (bucketPercentages != null) {
            if (bucketPercentages.length == 0) {
                return selectedBucket;
            }
            int totalWeight = 0;
            List<Integer> percentages = new ArrayList<Integer>();
            selectedBucket = 1;
            for (String bucketPercent : bucketPercentages) {
                int percentage = 0;
                try {
                    percentage = Integer.parseInt(bucketPercent);
                    percentages.add(percentage);
                    totalWeight = totalWeight + percentage;
                } catch (NumberFormatException nfe) {
                    // A single non-numeric weight makes the whole draw fall back to bucket 1.
                    return selectedBucket;
                }
            }
            if (totalWeight <= 0) {
                return selectedBucket;
            } else {
                Random generator = new Random();
                // Draws m from 0 to totalWeight-1 and picks the first bucket whose running weight
                // exceeds m. E.g. with weights "50|30|20" and m 60, the sum after bucket 1 is 50,
                // which is not above 60, so the bucket becomes 2. After bucket 2 the sum is 80, so
                // bucket 2 is chosen.
                int m = generator.nextInt(totalWeight);
                int weightTracking = 0;
                for (int i = 0; i < percentages.size(); i++) {
                    weightTracking = weightTracking + percentages.get(i);
                    // weightTracking has now accumulated to the weight of this
                    // bucket and all buckets to the left
                    if(percentages.get(i)==0) {
                    	selectedBucket++;
                    	continue;
                    }
                    if (m - weightTracking < 0) {
                        break;
                    }
                    selectedBucket++;
                }
            }
        } else {
            return selectedBucket;
        }
        return selectedBucket;
    }

    public String getTestName() {
        return _testName;
    }

    public int getNumBuckets() {
        return _numBuckets;
    }
    
    public int getUserBucket() {
        return userBucket;
    }

    public boolean isPublicUserSupported() {
        return true;
    }

    /**
     * Returns the properly bucket assigned to a public user entering at the
     * given bucket provided the bucket location
     */
    public int getBucketReassigned(final int oldBucket) {

        // With no reassignment list, or a number outside 1 to the list length, the input is
        // returned unchanged. E.g. with "3|1", bucket 1 maps to 3 and bucket 5 stays 5.
        if (_bucketReassignment == null || oldBucket < 1
                || _bucketReassignment.length < oldBucket) {
            return oldBucket;
        }

        // If bucket reassignment is defined, 0 value may be present which
        // indicates no reassignment.
        return _bucketReassignment[oldBucket - 1] > 0 ? _bucketReassignment[oldBucket - 1]
                : oldBucket;
    }


}
