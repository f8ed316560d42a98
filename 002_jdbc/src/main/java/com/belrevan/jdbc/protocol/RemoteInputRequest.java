package com.belrevan.jdbc.protocol;

import com.belrevan.jdbc.io.JBaseObjectReader;
import com.belrevan.jdbc.io.JBaseObjectWriter;
import com.belrevan.jdbc.io.JBaseSerializable;

import java.io.IOException;

/**
 * Carries one line of input text. writeObject sends it through the writer's generic object
 * encoding, while readObject reads it back with readString. Both sides must therefore agree that a
 * String written as an object can be read as a string.
 */
public class RemoteInputRequest implements JBaseSerializable {
   
    private String inputLine;

    /**
     * The line may be null; writeObject passes it to writeObject unchanged.
     */
    public RemoteInputRequest(String val) {
        inputLine = val;
    }

    public void writeObject(JBaseObjectWriter writer,
        int version) throws IOException {
        writer.writeObject(inputLine);
    }

    public void readObject(JBaseObjectReader reader,
        int version) throws IOException, ClassNotFoundException {
        inputLine = reader.readString();
    }

    public int getType() {
        return JBaseSerializable.TYPE.RemoteInputRequest;
    }
    
    public int getVersion() {
        return 0;
    }
    
}
