/*
 * Appends a text message to a log file named after the shared queue constant in a fixed logs
 * directory, creating the file first if it is absent. Each call opens, writes and closes its own
 * writer, so calls share no state.
 */
package garlavan;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppendToFile {
       
       
        public void WritetoFile(String msg) throws Exception {
       
        try {
          
               
                DateFormat df = new SimpleDateFormat("ddMMyyyy");
                Date dateobj = new Date(); //getting the current date and time
                String date = df.format(dateobj);

                File file = new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/", GarlaVan.QUEUE_NAME + ".log");
                // if file doesnt exists, then create it		
               
               
                if (!file.exists()) {
                        file.createNewFile();
                }
                
               
               

                // The true argument opens the file in append mode, so earlier entries stay and msg
                // goes at the end; this method adds no separator or newline, so callers put their
                // own line breaks in msg.
                FileWriter fileWritter = new FileWriter(file, true);
                BufferedWriter bufferWritter = new BufferedWriter(fileWritter);
                
                
                
                bufferWritter.write(msg);
                bufferWritter.close();

                System.out.println("MSGWRITEDone");

        } catch (IOException e) {
                e.printStackTrace();
        }
}

}
