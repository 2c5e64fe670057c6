/*
 * Synthesizes one short tone per mapped key and writes each tone as a WAV file into a folder,
 * emptying the folder first. generate turns each key's pitch name into a frequency and its fading
 * speed into a length. writeWave then fills a little-endian buffer with the 44-byte header and the
 * samples of a wave that fades linearly to silence, and writes it in one go. Keys whose pitch is
 * not in PITCHES get no file.
 */
package com.zenrenor.app.MusiCalculator.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

/**
 * 波形发生器
 *
 */
public class WaveGenerator {
  /**
   * 可选音高，c1为中央C
   */
  public static final String[] PITCHES = {
    "c1", "c#1", "d1", "d#1", "e1", "f1", "f#1", "g1", "g#1", "a1", "a#1", "b1",
    "c2", "c#2", "d2", "d#2", "e2", "f2", "f#2", "g2", "g#2", "a2", "a#2", "b2"
  };

  /**
   * 波形音效的类型名，即其在默认声音包中的文件夹名
   */
  public static final String TYPE = "Waves";

  // Each entry of PITCHES is one equal-tempered semitone above the one before, from c1 (Hz).
  private static final double C1 = 261.63;

  // Seconds of each fading_speed_array entry, in the same order.
  private static final double[] FADING_TIMES = {0.25, 0.5, 1, 2, 4};

  /**
   * Samples per second. With 16-bit mono samples, the byte rate written in the header is twice
   * this, 88200.
   */
  private static final int SAMPLE_RATE = 44100;

  /**
   * 为每个已映射音高的按键生成一个16位单声道PCM WAV文件，文件名与loadSounds读取的音效名一致
   *
   * 注意：不要在UI线程中调用此方法
   *
   * @param dir 输出文件夹，其中原有的文件会被删除
   * @param keyMapping 按键与音高的映射，未映射的按键不生成文件
   * @param waveForm 波形，wave_form_array的下标（正弦、方波、三角波、锯齿波）
   * @param fadingSpeed 衰减时间，fading_speed_array的下标
   */
  public static void generate(File dir, Map<String, String> keyMapping, int waveForm, int fadingSpeed) {
    // If the folder neither exists nor can be made, nothing is written and no error is reported.
    if (!(dir.isDirectory() || dir.mkdirs())) return;
    // Files of keys that are no longer mapped must go, or they would still load.
    File[] old = dir.listFiles();
    if (old != null) for (File f : old) f.delete();
    for (Map.Entry<String, String> entry : keyMapping.entrySet()) {
      // The index is the number of semitones above c1. It is -1 for a name not in PITCHES, null
      // included.
      int pitch = Arrays.asList(PITCHES).indexOf(entry.getValue());
      if (pitch < 0) continue;
      String key = entry.getKey();
      // Three key labels are replaced by plain file names; every other key becomes its own file
      // name unchanged.
      String name = key.equals("\u00D7") ? "mul" : key.equals("\u00F7") ? "div" : key.equals(".") ? "dot" : key;
      try {
        // Example: a1 has index 9, so 261.63 × 2^(9/12) ≈ 440 Hz. fadingSpeed must lie in 0..4 to
        // index FADING_TIMES. A failed write skips only that key's file.
        writeWave(new File(dir, name + ".wav"), C1 * Math.pow(2, pitch / 12.0), waveForm, FADING_TIMES[fadingSpeed]);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 写出一个从满音量线性衰减至静音的音
   *
   * @param file 目标文件
   * @param frequency 频率（Hz）
   * @param waveForm 波形
   * @param seconds 时长，即衰减时间
   * @throws IOException 写入失败时
   */
  private static void writeWave(File file, double frequency, int waveForm, double seconds) throws IOException {
    // Truncated to whole samples. For example, 0.5 s gives 22050 samples, 44100 data bytes and a
    // 44144-byte buffer.
    int count = (int) (SAMPLE_RATE * seconds);
    ByteBuffer buffer = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF header, then the fmt chunk: PCM, mono, 16 bits a sample.
    buffer.put("RIFF".getBytes()).putInt(36 + count * 2).put("WAVE".getBytes());
    // The RIFF size just written counts the 36 header bytes after it plus the data, which is 44136
    // in the 0.5 s example.
    buffer.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
    buffer.put("data".getBytes()).putInt(count * 2);
    for (int i = 0; i < count; i++) {
      // Phase is the fraction of the current cycle, from 0 up to just below 1. It is recomputed
      // from the sample index each time, not accumulated. At 440 Hz, sample 100 lies 0.9977 cycles
      // in.
      double phase = frequency * i / SAMPLE_RATE % 1, value;
      switch (waveForm) {
        case 1:
          value = phase < 0.5 ? 1 : -1;
          break;
        case 2:
          // Triangle: −1 at phase 0, rising to 1 at 0.5 and falling back toward −1, passing 0 at
          // 0.25 and 0.75.
          value = phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase;
          break;
        case 3:
          value = 2 * phase - 1;
          break;
        default:
          value = Math.sin(2 * Math.PI * phase);
      }
      // Half of full scale at the start, nothing at the end.
      buffer.putShort((short) (value * (1 - (double) i / count) * 16383));
    }
    // The stream is closed even if the write throws, and the exception still reaches generate.
    FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(buffer.array());
    } finally {
      out.close();
    }
  }
}
