/*
 * Records, for one component in a SpringLayout, which target component and which edge each of its
 * four sides is anchored to, together with width and height springs and standard flags. A new
 * instance anchors west and north to the parent, the component's starting target, and leaves east
 * and south unset. isSpringDisplayable reports whether a side has a target. The Horiz and Vert
 * queries combine opposite sides: standard needs one of them anchored, stretch needs both.
 */
package com.garvozo.factorypmi.application.model;

import java.awt.Component;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringInfo {
	/**
	 * These equal SpringLayout's edge constants, the names that setTarget and the getters compare
	 * against.
	 */
	private final static String WEST = "West";
	private final static String NORTH = "North";
	private final static String EAST = "East";
	private final static String SOUTH = "South";

	private Component northTarget;
	private Component eastTarget = null;
	private Component southTarget = null;
	private Component westTarget;
	private String northTargetEdge = NORTH;
	private String westTargetEdge = WEST;
	private String southTargetEdge = null;
	private String eastTargetEdge = null;

	private Spring heightSpring;
	private Spring widthSpring;
	private boolean widthStandard = true;
	private boolean heightStandard = true;

	private Component component;

	public SpringInfo(Component component) {
		this(component.getParent(), null);
		this.component = component;
	}

	/**
	 * The public constructor passes null constraints, so neither spring is set there.
	 */
	private SpringInfo(Component initialTarget,
		SpringLayout.Constraints initialConstraints) {
		reset(initialTarget);
		if(initialConstraints != null) {
			heightSpring = initialConstraints.getHeight();
			widthSpring = initialConstraints.getWidth();
		}
	}

	/**
	 * Clears east and south targets but leaves their edge names as they were.
	 */
	public void reset(Component initialTarget) {
		westTarget = initialTarget;
		westTargetEdge = WEST;
		northTarget = initialTarget;
		northTargetEdge = NORTH;
		eastTarget = null;
		southTarget = null;
	}

	/**
	 * An unrecognised edge name changes nothing.
	 */
	public void setTarget(String edgeName, Component target, String targetEdge) {
		if (edgeName.equals(WEST)) {
			westTarget = target;
			westTargetEdge = targetEdge;
		} else if (edgeName.equals(NORTH)) {
			northTarget = target;
			northTargetEdge = targetEdge;
		} else if (edgeName.equals(EAST)) {
			eastTarget = target;
			eastTargetEdge = targetEdge;
		} else if (edgeName.equals(SOUTH)) {
			southTarget = target;
			southTargetEdge = targetEdge;
		}
	}

	/**
	 * Unknown names give null, as do east and south until setTarget assigns them.
	 */
	public String getTargetEdge(String edgeName) {
		edgeName = edgeName.intern();
		if (edgeName.equals(WEST)) {
			return westTargetEdge;
		} else if (edgeName.equals(NORTH)) {
			return northTargetEdge;
		} else if (edgeName.equals(EAST)) {
			return eastTargetEdge;
		} else if (edgeName.equals(SOUTH)) {
			return southTargetEdge;
		}
		return null;
    }

	public Component getTargetComponent(String edgeName) {
		edgeName = edgeName.intern();
		if (edgeName.equals(WEST)) {
			return westTarget;
		} else if (edgeName.equals(NORTH)) {
			return northTarget;
		} else if (edgeName.equals(EAST)) {
			return eastTarget;
		} else if (edgeName.equals(SOUTH)) {
			return southTarget;
		}
        return null;
	}

	public boolean isSpringDisplayable(String edgeName) {
		edgeName = edgeName.intern();
		if (edgeName.equals(WEST)) {
			return westTarget != null;
		} else if (edgeName.equals(NORTH)) {
			return northTarget != null;
		} else if (edgeName.equals(EAST)) {
			return eastTarget != null;
		} else if (edgeName.equals(SOUTH)) {
			return southTarget != null;
		}
		return false;
	}

	/**
	 * For example, a fresh instance with a parent has west set, so this is true while
	 * isHorizStretch is false.
	 */
	public boolean isHorizStandard() {
		return isSpringDisplayable(WEST) || isSpringDisplayable(EAST);
	}

	public boolean isVertStandard() {
		return isSpringDisplayable(NORTH) || isSpringDisplayable(SOUTH);
	}

	public boolean isHorizStretch() {
		return isSpringDisplayable(WEST) && isSpringDisplayable(EAST);
	}

	public boolean isVertStretch() {
		return isSpringDisplayable(NORTH) && isSpringDisplayable(SOUTH);
	}

	public Spring getHeightSpring() {
		return heightSpring;
	}

	public Spring getWidthSpring() {
		return widthSpring;
	}

	public boolean isHeightStandard() {
		return heightStandard;
	}

	public boolean isWidthStandard() {
		return widthStandard;
	}

	public void setHeightStandard(boolean standard) {
		heightStandard = standard;
	}

	public void setWidthStandard(boolean standard) {
		widthStandard = standard;
	}

	public Component getComponent() {
		return component;
	}
}
