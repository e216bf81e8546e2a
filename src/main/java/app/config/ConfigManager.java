/*
 * Builds group tags from one timestamp taken when the single instance is created.
 */
package app.config;

/**
 * Maps a group id (the serial id of the command that started or joined the group) to a long group
 * tag that stays the same within the process and differs from the tags of earlier runs.
 */
public class ConfigManager {

    private static ConfigManager instance;

    private final long base = System.currentTimeMillis();

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public long getGroupTag(int groupId) {
        // Only the id's low 20 bits are kept under the shifted time, so ids 0 to 1048575 stay
        // distinct; base 1 and id 5 give 1048581.
        return (base << 20) | (groupId & 0xFFFFF);
    }

    public long resolveChannel(int groupId) {
        return getGroupTag(groupId);
    }
}
