/*
 * Creates files of exact lengths with RandomAccessFile.setLength and checks that VideoData.getSize
 * gives the same text for one file and for a one-file list.
 */
package com.obbenor.reuben.vlogr;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;

public class VideoDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sizeTakesTheLargestUnitInStepsOf1024() throws IOException {
        // 1,610,612,736 is 1.5 × 1024³, so it reads 1.5 GB; 500 is below 1024 and stays in bytes;
        // an empty file is expected to read 0 MB.
        String[][] cases = {{"0", "0 MB"}, {"500", "500 B"}, {"1610612736", "1.5 GB"}};
        for (String[] size : cases) {
            File video = folder.newFile();
            try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
                file.setLength(Long.parseLong(size[0]));
            }

            assertEquals(size[1], VideoData.getSize(video));
            assertEquals(Collections.singletonList(size[1]), VideoData.getSize(new ArrayList<>(Collections.singletonList(video))));
        }
    }
}
