// Part of the stand-ins: the MP4 container that the video encoder and microphone stand-ins write and
// the media decoder stand-in reads. Only the movie header's duration is modelled.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Mp4 {
  private Mp4() {}

  /** Writes ftyp, a moov whose mvhd holds the duration in ms, and an mdat with the samples. */
  public static void write(File file, long durationMs, byte[] samples) throws IOException {
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(20); out.writeBytes("ftypisom"); out.writeInt(512); out.writeBytes("isom");
      out.writeInt(116); out.writeBytes("moov");
      out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
      out.writeInt(1000); out.writeInt((int) durationMs); out.writeInt(0x00010000); out.writeShort(0x0100);
      out.write(new byte[10]);
      for (int value : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) out.writeInt(value);
      out.write(new byte[24]); out.writeInt(2);
      out.writeInt(8 + samples.length); out.writeBytes("mdat"); out.write(samples);
    }
  }

  /** The duration in ms from the first mvhd inside moov, or null when the stream holds none. */
  public static Long durationMs(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    while (true) {
      long size;
      try { size = in.readInt() & 0xffffffffL; } catch (EOFException end) { return null; }
      byte[] type = new byte[4];
      in.readFully(type);
      String name = new String(type, StandardCharsets.US_ASCII);
      long header = 8;
      if (size == 1) { size = in.readLong(); header = 16; }
      if (name.equals("moov")) continue;
      if (name.equals("mvhd")) {
        int version = in.readUnsignedByte();
        in.skipNBytes(3 + (version == 1 ? 16 : 8));
        long timescale = in.readInt() & 0xffffffffL;
        long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
        return timescale == 0 ? null : duration * 1000 / timescale;
      }
      if (size < header) return null;
      in.skipNBytes(size - header);
    }
  }
}
