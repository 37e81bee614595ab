/*
 * Holds a protocol description that Gson fills from the Title, Version and Sentences keys, and
 * looks up sentence definitions by the raw bytes of their name.
 */
package eu.quamedex.emusevgui.core.protocol;

import eu.quamedex.emusevgui.core.exceptions.SentenceFormatException;

import com.google.gson.annotations.SerializedName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Protocol {
    @SerializedName("Title")
    private String mTitle;

    @SerializedName("Version")
    private String mVersion;

    @SerializedName("Sentences")
    private List<Sentence> mSentences = new ArrayList<>();

    /**
     * Linear search comparing ByteBuffer contents, so only the bytes between position and limit of
     * both buffers count; an unknown name throws SentenceFormatException, which ProtocolManager
     * catches to skip unknown sentences.
     */
    public Sentence getSentenceByName(ByteBuffer name) throws SentenceFormatException {
        for (Sentence s : mSentences) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        throw new SentenceFormatException(String.format("Sentence name '%s' is invalid", name));
    }

    public List<Sentence> getSentences() {
        return mSentences;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setSentences(List<Sentence> sentences) {
        mSentences = sentences;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

}
