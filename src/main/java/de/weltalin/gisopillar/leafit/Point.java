package de.weltalin.gisopillar.leafit;

/**
 * The centre of a draggable circle, given in screen coordinates, with its radius.
 */
public class Point {
	private float x;
	private float y;
	private float r;
	private boolean selected;
	
	/**
	 * Constructor of a point with its position and radius.
	 * 
	 * @param x X-coordinate of the centre
	 * @param y Y-coordinate of the centre
	 * @param r Radius of the circle around the centre
	 */
	public Point(float x, float y, float r) {
		this.x = x;
		this.y = y;
		this.r = r;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public float getR() {
		return r;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public void setY(float y) {
		this.y = y;
	}
	
	/**
	 * Marks the point as selected (it follows the touch) or not.
	 * 
	 * @param selected True if the point shall follow the touch
	 */
	public void select(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Checks whether the given position lies within the circle of the point.
	 * 
	 * @param x X-coordinate of the position
	 * @param y Y-coordinate of the position
	 * @return True if the position is no farther than r from the centre
	 */
	public boolean isInsideArea(float x, float y) {
		return (x - this.x) * (x - this.x) + (y - this.y) * (y - this.y) <= r * r;
	}
}
