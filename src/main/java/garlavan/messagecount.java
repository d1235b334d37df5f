/*
 * Overwrites a small text file in the working directory, named after the queue constant, with the
 * message count passed in as a string. The file therefore holds only the most recent value.
 */
package garlavan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class messagecount {


        public void WriteFile(String msg) throws Exception {
           
                try {


                        File file = new File(GarlaVan.QUEUE_NAME + ".txt");
                        // if file doesnt exists, then create it		

                        if (!file.exists()) {
                                file.createNewFile();
                        }
                        System.out.println("Count"+msg);
                        // False selects overwrite mode, and the try-with-resources closes the
                        // buffered writer, which flushes the count to disk.
                        FileWriter fileWritter = new FileWriter(file.getName(), false);
                        try (BufferedWriter bufferWritter = new BufferedWriter(fileWritter)) {
                                bufferWritter.write(msg);
                        }

                        System.out.println("MSGWRITEDone");

                } catch (IOException e) {
                }
        }

}
