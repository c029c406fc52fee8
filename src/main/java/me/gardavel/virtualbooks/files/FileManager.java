package me.gardavel.virtualbooks.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class FileManager {
    /** Every book file in the data folder's Books folder. */
    public static List<FileConfiguration> Books = new ArrayList<>();

    /** Loads each .yml file in dataFolder/Books, making the folder when it is missing. */
    public static void loadBooks(File dataFolder) {
        File folder = new File(dataFolder, "Books");
        folder.mkdirs();
        List<FileConfiguration> books = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".yml")) books.add(getBook(file));
        }
        Books = books;
    }

    public static FileConfiguration getBook(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }
}
