/*
 * Base for transferable items: it holds a name and a group name, and newTask copies the group name
 * into each new descriptor's mime field.
 */
package app.transfer3;

public abstract class BaseItem {
    public String name;
    public String groupName;

    public void setGroupName(String name) {
        groupName = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract ItemDescriptor buildTask();

    public ItemDescriptor newTask() {
        ItemDescriptor task = new ItemDescriptor();
        task.mime = groupName;

        return task;
    }
}
