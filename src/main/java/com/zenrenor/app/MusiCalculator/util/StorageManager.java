/*
 * Lays out the app's folder on external storage and hands out paths inside it. createDirectories
 * builds the tree and caches its success in ready. Migration from the older flat layout runs in
 * order: isFileStructureCurrent decides whether it is needed, and migrateFromOld renames the old
 * root to Musicalculator.old and copies its contents into a new tree. restoreBackup deletes that
 * tree and renames the backup back.
 */
package com.zenrenor.app.MusiCalculator.util;

import android.os.Environment;

import com.zenrenor.support.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 管理外置存储
 *
 */
public class StorageManager {
  /**
   * Set only by createDirectories, once every folder and the .nomedia file were found or made;
   * cleared by restoreBackup.
   */
  private boolean ready;

  private final File rootDir = new File(Environment.getExternalStorageDirectory() + "/Musicalculator");
  private final File musicBooksDir = new File(rootDir, "music-books");
  private final File soundPacksDir = new File(rootDir, "sound-packs");
  private final File keyLayoutsDir = new File(rootDir, "key-layouts");
  private final File themesDir = new File(rootDir, "themes");
  private final File tempDir = new File(rootDir, ".temp");
  private final File noMediaFile = new File(rootDir, ".nomedia");

  /**
   * 检查外置存储是否可写
   * @return 是否可写
   */
  public boolean isExternalStorageWritable() {
    return Environment.getExternalStorageDirectory().canWrite();
  }

  /**
   * 准备所有需要的文件夹以及.nomedia文件
   */
  public void createDirectories() {
    // A success is cached; after a failure the next call tries again.
    if (ready) return;
    if (!(rootDir.exists() || rootDir.mkdir())) return;
    // Each entry counts if it already exists with the right type or is created now. &= keeps
    // checking the rest but records any failure, so one missing folder leaves ready false.
    boolean result = (musicBooksDir.exists() && musicBooksDir.isDirectory() || musicBooksDir.mkdir());
    result &= (soundPacksDir.exists() && soundPacksDir.isDirectory() || soundPacksDir.mkdir());
    result &= (keyLayoutsDir.exists() && keyLayoutsDir.isDirectory() || keyLayoutsDir.mkdir());
    result &= (themesDir.exists() && themesDir.isDirectory() || themesDir.mkdir());
    result &= (tempDir.exists() && tempDir.isDirectory() || tempDir.mkdir());
    try {
      result &= ((noMediaFile.exists() && noMediaFile.isFile() || noMediaFile.createNewFile()) && noMediaFile.canWrite());
    } catch (IOException e) {
      result = false;
    }
    ready = result;
  }

  /**
   * 获取声音包目录
   * @param name 声音包名
   * @return 目录File
   */
  public File getSoundPack(String name) {
    return new File(soundPacksDir, name);
  }

  /**
   * 获取声音包列表
   * @param key 对应键
   * @return 文件列表
   */
  public File[] listSoundPacks(String key) {
    File dir = new File(soundPacksDir, key);
    // Returns null when the key has no folder under sound-packs.
    return (dir.exists() && dir.isDirectory() ? dir.listFiles() : null);
  }

  /**
   * 检查外置存储是否准备好
   * @return 是否准备好
   */
  public boolean isReady() {
    return ready;
  }

  /**
   * 重命名乐谱
   * @param old 原名
   * @param newName 新名
   * @return 是否重命名成功
   */
  public boolean renameMusicBook(String old, String newName) {
    return new File(musicBooksDir, old).renameTo(new File(musicBooksDir, newName));
  }

  /**
   * 删除乐谱
   * @param name 乐谱名
   * @return 是否删除成功
   */
  public boolean deleteMusicBook(String name) {
    return new File(musicBooksDir, name).delete();
  }

  /**
   * 判断是否无需将旧目录的文件迁移至新目录
   * @return 根目录不存在或乐谱目录已存在时为true
   */
  public boolean isFileStructureCurrent() {
    // No root means nothing to migrate; an existing music-books folder means the new layout is
    // already there.
    return !rootDir.exists() || musicBooksDir.exists();
  }

  /**
   * 将旧目录重命名至Musicalculator.old后，迁移其中所有文件
   * 注意：不要在UI线程中调用此方法，此方法较为耗时，可能会导致ANR
   * @return 是否移动成功
   */
  public boolean migrateFromOld() {
    // Short-circuits: the copy runs only after the rename succeeds, and nothing runs when storage
    // is not writable.
    return isExternalStorageWritable() && moveToBackup() && migrateFiles();
  }

  /**
   * 将旧目录重命名至Musicalculator.old
   * 注意：不要多次调用此方法，或处于已备份状态时调用此方法
   * @return 是否移动成功
   */
  private boolean moveToBackup() {
    return new File(rootDir.getAbsolutePath()).renameTo(new File(rootDir.getParent(), "Musicalculator.old"));
  }

  /**
   * 将Musicalculator.old目录其中所有文件移动至新目录
   * @return 是否移动成功
   */
  private boolean migrateFiles() {
    createDirectories();
    if (!ready) return false;
    File fromDir = new File(rootDir.getParent(), "Musicalculator.old");
    File defaultPack = new File(soundPacksDir, "default");
    // mkdir fails if sound-packs/default already exists, so migration needs a fresh tree.
    if (!defaultPack.mkdir()) return false;
    // Subfolders are copied into sound-packs/default, .txt files into music-books, and .nomedia
    // over the new one; other files are not copied. The first failed copy stops the migration.
    for (File file: fromDir.listFiles()) {
      if (file.isDirectory()) {
        File copied = new File(defaultPack, file.getName());
        if (!(copied.exists() || copied.mkdir()) ||
          !FileUtils.copyDirectory(file, copied)) return false;
      } else {
        if (file.getName().endsWith(".txt")) {
          if (!FileUtils.copyFile(file, new File(musicBooksDir, file.getName()))) return false;
        } else if (file.getName().equals(".nomedia")) {
          if (!FileUtils.copyFile(file, new File(noMediaFile.getAbsolutePath()))) return false;
        }
      }
    }
    return true;
  }

  /**
   * 恢复到备份，删除所有迁移的文件
   * @return 是否恢复成功
   */
  public boolean restoreBackup() {
    // Assigning false to ready yields false, so || always goes on to the rename, which runs only
    // if deleting the new tree succeeded.
    return FileUtils.deleteRecursively(new File(rootDir.getAbsolutePath())) && ((ready = false) || new File(rootDir.getParent(), "Musicalculator.old").renameTo(rootDir));
  }

  /**
   * @return 临时文件夹
   */
  public File getTempDir() {
    return tempDir;
  }

  /**
   * @return .nomedia文件
   */
  public File getNoMediaFile() {
    return noMediaFile;
  }

  /**
   * @return 声音包文件夹
   */
  public File getSoundPacksDir() {
    return soundPacksDir;
  }

  /**
   * @return 乐谱文件夹
   */
  public File getMusicBooksDir() {
    return musicBooksDir;
  }
}
