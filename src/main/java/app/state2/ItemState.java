/*
 * Holds a mutable visible flag, active flag and integer level; the fields are public, and only the
 * level has a setter alongside the three getters.
 */
package app.state2;

public class ItemState {

  public boolean visible, active;
  public int level;

  public ItemState(boolean visible, boolean active, int level) {
    this.visible = visible;
    this.active = active;
    this.level = level;
  }

  public int getLevel() {
    return this.level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public boolean getActive() {
    return this.active;
  }

  public boolean getVisible() {
    return this.visible;
  }
}
