package com.cereproc.cerevoice_eng;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in speech engine (stubs/): a loaded voice, which speaks with espeak-ng.
 *
 * <p>A voice file of the stand-in is plain text in {@link Properties} form; lines starting with #
 * are comments:
 * <pre>
 * name=heather             the voice's name, by which a channel is opened
 * espeak-voice=en-us+f3    the espeak-ng voice it speaks with (espeak-ng -v)
 * </pre>
 */
final class Voice {
    final String name;
    final String espeakVoice;
    final int sampleRate;

    private Voice(String name, String espeakVoice) throws IOException {
        this.name = name;
        this.espeakVoice = espeakVoice;
        // Speaking nothing gives the WAV header alone, which holds the rate espeak-ng speaks at.
        ByteBuffer header = espeak("");
        this.sampleRate = header.getInt(chunk(header, "fmt ") + 4);
    }

    /**
     * @return the voice the file describes, or null where the file can't be read, lacks a key, or
     * names a voice espeak-ng can't speak with
     */
    static Voice load(String voiceFile) {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(voiceFile))) {
            props.load(reader);
            String name = props.getProperty("name");
            String espeakVoice = props.getProperty("espeak-voice");
            return name == null || espeakVoice == null ? null : new Voice(name, espeakVoice);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the 16-bit samples espeak-ng speaks the SSML text with, at {@link #sampleRate}
     */
    short[] speak(String ssml) throws IOException {
        ByteBuffer wav = espeak(ssml);
        // espeak-ng writes to a stream, so its data chunk runs to the end whatever its size says.
        ShortBuffer samples = wav.position(chunk(wav, "data")).slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] result = new short[samples.remaining()];
        samples.get(result);
        return result;
    }

    /**
     * @return where the body of the WAV file's chunk of that id starts
     */
    private int chunk(ByteBuffer wav, String id) throws IOException {
        for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + wav.getInt(pos + 4)) {
            if (new String(wav.array(), pos, 4, StandardCharsets.US_ASCII).equals(id)) {
                return pos + 8;
            }
        }
        throw new IOException("espeak-ng gave no '%s' chunk for voice '%s'".formatted(id, espeakVoice));
    }

    /**
     * @return the WAV file espeak-ng writes for the SSML text, in little-endian order
     */
    private ByteBuffer espeak(String ssml) throws IOException {
        File input = File.createTempFile("speak", ".ssml");
        try {
            Files.writeString(input.toPath(), ssml);
            Process process = new ProcessBuilder("espeak-ng", "-m", "-v", espeakVoice, "--stdout", "-f", input.getPath())
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start();
            byte[] wav = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0 || wav.length < 44) {
                throw new IOException("espeak-ng failed to speak with voice '%s'".formatted(espeakVoice));
            }
            return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            input.delete();
        }
    }
}
