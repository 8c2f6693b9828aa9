/*
 * Walks an agent pixel by pixel through a Bitmap along bright pixels, starting at a given point,
 * until it comes back there, and paints its trail in the colour passed as colorFound. findObject
 * runs a loop of four steps. lookAround copies a small window of the photo ahead of the agent in
 * its current facing, and createViewWeights biases that window toward the last move.
 * chooseDirection then picks the brightest weighted cell not already painted, and evaluate paints
 * the step, turns or steps back the agent, or ends the search. The steps share state only through
 * instance fields such as position, facing, moveTo, tendency, lastPositions and the flags
 * secondBrightest and erasePath, so each step reads what the previous one left. The search also
 * stops on reaching the photo's border, when stuck, or after width*height steps.
 */
package de.weltalin.gisopillar.leafit;

import android.graphics.Bitmap;
import android.util.Log;

public class Agent {
	private Bitmap photo;
	/**
	 * Window of photo pixels around the agent, indexed [row][column], with rows always along y and
	 * columns along x; lookAround rebuilds it every step, and it is null only when facing is none
	 * of the four known letters.
	 */
	private int[][] view;
	/**
	 * Same shape as view; chooseDirection multiplies each pixel's low byte by the weight in the
	 * same cell.
	 */
	private int[][] viewWeights;
	/**
	 * One of 'u', 'd', 'l', 'r'; it selects the window layout in lookAround and the agent cell in
	 * setAgentInView.
	 */
	private char facing;
	/**
	 * facingNr is scratch space for changeFacing's turn arithmetic; trial counts the finished
	 * steps of the current search.
	 */
	private int facingNr, trial;
	/**
	 * Set only by failure branches and never cleared, so findObject returns null only if no search
	 * on this Agent has failed.
	 */
	private String error;
	/**
	 * erasePath makes the next markPath paint 0 instead of colorFound, and secondBrightest makes
	 * the next chooseDirection take the runner-up cell; the step-back in evaluate sets both, and
	 * each resets itself after one use.
	 */
	private boolean debugging, erasePath, secondBrightest;
	private boolean searching;
	/**
	 * Both hold x at index 0 and y at index 1.
	 */
	private int[] positionStart = new int[2], position = new int[2];
	/**
	 * Positions before the last four moves, most recent first; lastPositions[0] is where the
	 * latest move started, and markPath starts painting there.
	 */
	private int[][] lastPositions = new int[4][2];
	/**
	 * tendency is the last move clamped to half the view and shifts the weight peak;
	 * pointAgentInView is the agent's own cell as [row, column]; moveTo is the chosen step as [dx,
	 * dy].
	 */
	private int[] tendency = new int[2], pointAgentInView = new int[2], moveTo = new int[2];

	/**
	 * Default constructor
	 */
	public Agent() {
	}

	/**
	 * Must be called before findObject; markPath calls setPixel on this Bitmap, so it has to be
	 * mutable and is changed in place.
	 */
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public Bitmap getPhoto() {
		return this.photo;
	}

	/**
	 * Faces up if the start lies in the lower half of the photo and down otherwise, then runs one
	 * step per loop pass until something clears searching. Example: in a photo 100 pixels high, y
	 * 60 starts facing 'u' and y 50 starts facing 'd'.
	 */
	public String findObject(int x, int y, int colorFound, boolean debugging) {
		positionStart[0] = x;
		positionStart[1] = y;
		this.debugging = debugging;
		trial = 0;
		position[0] = positionStart[0];
		position[1] = positionStart[1];
		if (positionStart[1] > photo.getHeight() / 2)
			facing = 'u';
		else
			facing = 'd';
		if (debugging)
			ErrorLog.addEntry("Starting at: " + position[0] + "/" + position[1] + ", facing: " + facing);
		searching = true;
		while (searching) {
			lookAround(photo);
			// A null view can only come from an unknown facing, and it ends the search with an
			// error.
			if (view != null) {
				chooseDirection(colorFound);
				move();
				evaluate(photo, colorFound);
			} else {
				error = "Error during finding surroundings of leaf";
				Log.e(Constants.APP_NAME, "Error during finding surroundings of leaf! facing = " + facing);
				ErrorLog.addEntry("Error during finding surroundings of leaf! facing = " + facing);
				searching = false;
			}
		}
		return error;
	}

	/**
	 * Creates the submatrix of the FOV in facing direction and weights it; pixels outside the photo are 0
	 */
	private void lookAround(Bitmap photo) {
		// Pixels on the photo's outermost rows and columns also read as 0, because the bounds
		// checks are strict at both ends.
		switch (facing) {
			case 'u' :
				view = new int[Constants.AGENTVIEWHEIGHT][Constants.AGENTVIEWWIDTH];
				createViewWeights();
				// Rows run from view.length-1 pixels above the agent down to the agent's own row,
				// which is the last one; columns are centred on the agent's x.
				for (int h = 0; h < view.length; h++)
					for (int w = -(view[h].length / 2); w <= view[h].length / 2; w++) {
						if (position[0] + w > 0 && position[0] + w < photo.getWidth() - 1
								&& position[1] - (view.length - 1) + h > 0
								&& position[1] - (view.length - 1) + h < photo.getHeight() - 1)
							view[h][view[h].length / 2 + w] = photo.getPixel(position[0] + w,
									position[1] - (view.length - 1) + h);
						else
							view[h][view[h].length / 2 + w] = 0;
					}
				break;
			case 'd' :
				createViewWeights();
				view = new int[Constants.AGENTVIEWHEIGHT][Constants.AGENTVIEWWIDTH];
				// The agent's row is row 0, and the window extends downward from it.
				for (int h = 0; h < view.length; h++)
					for (int w = -(view[h].length / 2); w <= view[h].length / 2; w++) {
						if (position[0] + w > 0 && position[0] + w < photo.getWidth() - 1 && position[1] + h > 0
								&& position[1] + h < photo.getHeight() - 1)
							view[h][view[h].length / 2 + w] = photo.getPixel(position[0] + w, position[1] + h);
						else
							view[h][view[h].length / 2 + w] = 0;
					}
				break;
			case 'r' :
				createViewWeights();
				view = new int[Constants.AGENTVIEWWIDTH][Constants.AGENTVIEWHEIGHT];
				// 0 is the agent's column, 2 is the far right pixel
				for (int h = 0; h < view.length; h++)
					for (int w = 0; w < view[h].length; w++) {
						// Rows are centred on the agent's y, and column w is w pixels to the right
						// of it.
						if (position[0] + w > 0 && position[0] + w < photo.getWidth() - 1
								&& position[1] - view.length / 2 + h > 0
								&& position[1] - view.length / 2 + h < photo.getHeight() - 1)
							view[h][w] = photo.getPixel(position[0] + w, position[1] - view.length / 2 + h);
						else
							view[h][w] = 0;
					}
				break;
			case 'l' :
				createViewWeights();
				view = new int[Constants.AGENTVIEWWIDTH][Constants.AGENTVIEWHEIGHT];
				// 0 is the far left pixel, 2 is the agent's column
				for (int h = 0; h < view.length; h++)
					for (int w = 0; w < view[h].length; w++) {
						// Column w maps to x = position[0] - (columns - 1) + w, so the last column
						// is the agent's.
						if (position[0] - (view[h].length - 1) + w > 0
								&& position[0] - (view[h].length - 1) + w < photo.getWidth() - 1
								&& position[1] - view.length / 2 + h > 0
								&& position[1] - view.length / 2 + h < photo.getHeight() - 1)
							view[h][w] = photo.getPixel(position[0] - (view[h].length - 1) + w, position[1]
									- view.length / 2 + h);
						else
							view[h][w] = 0;
					}
				break;
			default :
				view = null;
				break;
		}
	}

	/**
	 * "Weights" the FOV of the agent. Weighting = "last direction was this direction", so that I can change the weight
	 * depending on the circumstances
	 */
	private void createViewWeights() {
		// Must run first, so that the agent cell excluded below matches the current facing.
		setAgentInView();
		int[] distance = new int[2];
		if (facing == 'u' || facing == 'd')
			viewWeights = new int[Constants.AGENTVIEWHEIGHT][Constants.AGENTVIEWWIDTH];
		else
			viewWeights = new int[Constants.AGENTVIEWWIDTH][Constants.AGENTVIEWHEIGHT];
		for (int h = 0; h < viewWeights.length; h++) {
			// The peak sits at the view's centre shifted by the tendency, with tendency[1] moving
			// it across rows and tendency[0] across columns.
			distance[0] = h - (viewWeights.length / 2 + tendency[1]);
			for (int w = 0; w < viewWeights[h].length; w++) {
				if (h == pointAgentInView[0] && w == pointAgentInView[1])
					viewWeights[h][w] = 0;
				else {
					distance[1] = w - (viewWeights[h].length / 2 + tendency[0]);
					// Weight falls with the squared distance from the peak but never below 1, so
					// only the agent's own cell, with weight 0, is excluded. Example: a cell one
					// row and two columns from the peak gets MAXVIEWWEIGHT - 5.
					viewWeights[h][w] = Constants.MAXVIEWWEIGHT - distance[0] * distance[0] - distance[1] * distance[1];
					if (viewWeights[h][w] <= 0)
						viewWeights[h][w] = 1;
				}
			}
		}
	}

	/**
	 * Sets the agent's cell within the view depending on the facing
	 */
	private void setAgentInView() {
		// Stores [row, column] as fixed indices: row 0 for 'd' and column 0 for 'r' match
		// lookAround's layout, and index 2 stands for the far row or column in the 'u' and 'l'
		// layouts.
		switch (facing) {
			case 'u' :
				pointAgentInView[1] = 2;
				pointAgentInView[0] = 2;
				break;
			case 'd' :
				pointAgentInView[1] = 2;
				pointAgentInView[0] = 0;
				break;
			case 'l' :
				pointAgentInView[1] = 2;
				pointAgentInView[0] = 2;
				break;
			case 'r' :
				pointAgentInView[1] = 0;
				pointAgentInView[0] = 2;
				break;
			default :
				break;
		}
	}

	/**
	 * This part searches the view for the brightest pixel != 0.
	 */
	private void chooseDirection(int colorFound) {
		// Brightness is the pixel's low byte, the blue channel of an Android ARGB colour, times
		// the cell weight; only positive products count, so black pixels and the agent's own cell
		// are never picked.
		int brightestPixel = 0;
		int moveWidth = 0, moveHeight = 0, secondMoveWidth = 0, secondMoveHeight = 0;
		for (int h = 0; h < view.length; h++) {
			for (int w = 0; w < view[h].length; w++) {
				// A cell's photo position is the agent position plus its offset from the agent
				// cell; cells already painted with colorFound are passed over unless they are the
				// start point, which keeps the agent off its own trail.
				if (view[h][w] == colorFound) {
					if (position[0] + (w - pointAgentInView[1]) == positionStart[0]
							&& position[1] + (h - pointAgentInView[0]) == positionStart[1]) {
						moveWidth = w;
						moveHeight = h;
						// Coming back, it counts as found even when every cell before it was dark or
						// painted; not on the first steps, while the agent still remembers leaving it.
						if (trial > lastPositions.length)
							brightestPixel = Integer.MAX_VALUE;
						// Setting w and h like this ends both loops after this cell, so no later
						// cell can outbid the start point.
						w = view[h].length;
						h = view.length - 1;
					}
				} else if ((view[h][w] & 0xff) * viewWeights[h][w] >= brightestPixel
						&& (view[h][w] & 0xff) * viewWeights[h][w] > 0) {
					// The previous best becomes the runner-up; if the final winner was the first
					// candidate found, the runner-up stays at cell 0/0 from the initialisation.
					if (secondBrightest) {
						secondMoveWidth = moveWidth;
						secondMoveHeight = moveHeight;
					}
					brightestPixel = (view[h][w] & 0xff) * viewWeights[h][w];
					moveWidth = w;
					moveHeight = h;
				}
			}
		}
		// Finding no candidate yields a zero move, which evaluate treats as being stuck.
		if (brightestPixel == 0) {
			Log.e(Constants.APP_NAME, "I just see black pixels at " + position[0] + "/" + position[1]);
			ErrorLog.addEntry("I just see black pixels at " + position[0] + "/" + position[1]);
			moveTo[0] = 0;
			moveTo[1] = 0;
		} else {
			if (!secondBrightest) {
				// Converts the chosen cell to a step relative to the agent cell; for example, cell
				// row 0, column 4 with the agent at [2, 2] gives moveTo 2/-2.
				moveTo[0] = moveWidth - pointAgentInView[1];
				moveTo[1] = moveHeight - pointAgentInView[0];
			} else {
				moveTo[0] = secondMoveWidth - pointAgentInView[1];
				moveTo[1] = secondMoveHeight - pointAgentInView[0];
			}
		}
		// The runner-up choice applies to one step only.
		if (secondBrightest)
			secondBrightest = false;
	}

	/**
	 * Moves the agent
	 */
	private void move() {
		if (debugging)
			ErrorLog.addEntry("Moving " + moveTo[0] + "/" + moveTo[1] + " at " + position[0] + "/" + position[1]);
		// remember last 4 positions
		for (int i = lastPositions.length - 1; i > 0; i--) {
			lastPositions[i][0] = lastPositions[i - 1][0];
			lastPositions[i][1] = lastPositions[i - 1][1];
		}
		// Slot 0 receives the position before this move; a zero moveTo still pushes a copy of the
		// current position.
		lastPositions[0][0] = position[0];
		lastPositions[0][1] = position[1];
		position[0] += moveTo[0];
		position[1] += moveTo[1];
		if (debugging)
			ErrorLog.addEntry("\t to " + position[0] + "/" + position[1]);
	}

	/**
	 * Here I check the tendency: no move at all = "I'm stuck" -> rotate view
	 */
	private void evaluate(Bitmap photo, int colorFound) {
		// trial counts every step, so the search stops after width*height steps even if the path
		// never closes.
		trial++;
		if (trial >= photo.getWidth() * photo.getHeight()) {
			error = "Whoopsie! I couldn't detect the surroundings of the leaf!";
			Log.e(Constants.APP_NAME, "Aborted searching! trial = " + trial);
			ErrorLog.addEntry("Aborted searching! trial = " + trial);
			searching = false;
		} else {
			// break condition: reached limit of photo
			if (position[0] > 0 && position[0] < photo.getWidth() - 1 && position[1] > 0
					&& position[1] < photo.getHeight() - 1) {
				// break condition: back at the start position
				if (position[0] == positionStart[0] && position[1] == positionStart[1]) {
					// Painting this last step before stopping closes the trail up to the start
					// pixel.
					markPath(photo, colorFound);
					searching = false;
					if (debugging)
						ErrorLog.addEntry("I did it!");
				} else {
					if (moveTo[0] == 0 && moveTo[1] == 0) {
						// move() has just pushed the unchanged position into slot 0, so this
						// difference is the step before the one that failed.
						int[] lastMoveTo = {lastPositions[0][0] - lastPositions[1][0],
								lastPositions[0][1] - lastPositions[1][1]};
						Log.e(Constants.APP_NAME, "I didn't move at " + position[0] + "/" + position[1]
								+ "! Last move was: " + lastMoveTo[0] + "/" + lastMoveTo[1]);
						ErrorLog.addEntry("I didn't move at " + position[0] + "/" + position[1] + "! Last move was: "
								+ lastMoveTo[0] + "/" + lastMoveTo[1]);
						// A diagonal last step turns the agent 90 degrees toward that step's
						// sideways component.
						if (lastMoveTo[0] != 0 && lastMoveTo[1] != 0) {
							// try a 90 degree rotation
							if (facing == 'u' || facing == 'd')
								changeFacing(photo, lastMoveTo[0]);
							else
								changeFacing(photo, lastMoveTo[1]);
						} else {
							// break condition: back at the position of three moves ago
							if (lastPositions[0][0] == lastPositions[3][0]
									&& lastPositions[0][1] == lastPositions[3][1]) {
								error = "Damn, couldn't detect the surroundings! I was stuck!";
								Log.e(Constants.APP_NAME, "I was stuck! Position: " + lastPositions[0][0] + "/"
										+ lastPositions[0][1]);
								ErrorLog.addEntry("I was stuck! Position: " + lastPositions[0][0] + "/"
										+ lastPositions[0][1]);
								searching = false;
							} else {
								// step back and go second brightest direction
								if (lastMoveTo[0] == 0 && lastMoveTo[1] != 0 || lastMoveTo[0] != 0) {
									if (debugging)
										ErrorLog.addEntry("Have to step back at " + position[0] + "/" + position[1]);
									// The condition above holds for any non-zero last move. The
									// agent undoes that move through move(), so the history
									// records the step back; the next markPath then erases, and
									// the next choice takes the runner-up cell.
									moveTo[0] = -lastMoveTo[0];
									moveTo[1] = -lastMoveTo[1];
									move();
									erasePath = true;
									secondBrightest = true;
								} else {
									// break condition: the last move was no move either
									error = "Damn! I couldn't detect the surroundings of the leaf!";
									Log.e(Constants.APP_NAME,
											"Avoided spinning around, last move was " + lastMoveTo[0] + "/"
													+ lastMoveTo[1]);
									ErrorLog.addEntry("Avoided spinning around, last move was " + lastMoveTo[0] + "/"
											+ lastMoveTo[1]);
									searching = false;
								}
							}
						}
					} else
						markPath(photo, colorFound);
					// Runs after markPath because changeFacing zeroes moveTo. A step mostly
					// sideways to the facing turns the agent toward that side; for example, facing
					// 'u' with moveTo 2/1 calls changeFacing with 2, which it clamps to 1.
					if (Math.abs(moveTo[0]) > Math.abs(moveTo[1])
							&& (facing == 'u' || facing == 'd'))
						changeFacing(photo, moveTo[0]);
					if (Math.abs(moveTo[1]) > Math.abs(moveTo[0]) && (facing == 'l' || facing == 'r'))
						changeFacing(photo, moveTo[1]);
					// now I have to set the tendencies for the new viewWeights, limited to half the view
					tendency[0] = moveTo[0];
					tendency[1] = moveTo[1];
					// Clamping keeps the weight peak inside the view; with 3 rows, a y step of 2
					// becomes tendency 1. After a turn, moveTo is 0/0, so the tendency resets.
					if (tendency[0] < -view[pointAgentInView[0]].length / 2)
						tendency[0] = -view[pointAgentInView[0]].length / 2;
					else if (tendency[0] > view[pointAgentInView[0]].length / 2)
						tendency[0] = view[pointAgentInView[0]].length / 2;
					if (tendency[1] < -view.length / 2)
						tendency[1] = -view.length / 2;
					else if (tendency[1] > view.length / 2)
						tendency[1] = view.length / 2;
					if (debugging) {
						ErrorLog.addEntry("Tendency is " + tendency[0] + "/" + tendency[1]);
						ErrorLog.addEntry("That was trial: " + trial);
					}
				}
			} else {
				// Reached when the agent stands on the photo's outermost row or column, or beyond
				// it.
				error = "Damn, reached limit of photo!";
				Log.e(Constants.APP_NAME, "Reached limit of photo! Position: " + position[0] + "/" + position[1]);
				ErrorLog.addEntry("Reached limit of photo! Position: " + position[0] + "/" + position[1]);
				searching = false;
			}
		}
	}

	/**
	 * Switches the facing by 90 degrees towards dir if the pixels on that side are brighter than the pixels in the
	 * current facing direction
	 */
	private void changeFacing(Bitmap photo, int dir) {
		if (debugging)
			ErrorLog.addEntry("I want to switch facing " + facing + " at " + position[0] + "/" + position[1]);
		// Callers always pass a non-zero step component, so dir ends as 1 or -1: for 'u' and 'd'
		// it points toward larger x, for 'l' and 'r' toward larger y.
		if (dir > 1)
			dir = 1;
		else if (dir < -1)
			dir = -1;
		// pixelsNewDirection sums the two pixels beside the agent towards dir, and
		// pixelsOldDirection the two ahead in the facing direction; both use only the low byte.
		int pixelsNewDirection = 0, pixelsOldDirection = 0;
		// These sums read the photo directly with bounds >= 0 and < size, unlike lookAround, so
		// edge pixels count here; the view is used only for its size.
		if (facing != 'u' && facing != 'd') {
			if (dir > 0) {
				for (int h = 1; h <= view.length / 2; h++)
					if (position[1] + h < photo.getHeight())
						pixelsNewDirection += photo.getPixel(position[0], position[1] + h) & 0xff;
			} else {
				for (int h = 1; h <= view.length / 2; h++)
					if (position[1] - h >= 0)
						pixelsNewDirection += photo.getPixel(position[0], position[1] - h) & 0xff;
			}
			if (facing == 'l') {
				for (int w = 1; w < view[pointAgentInView[0]].length; w++)
					if (position[0] - w >= 0)
						pixelsOldDirection += photo.getPixel(position[0] - w, position[1]) & 0xff;
			} else {
				for (int w = 1; w < view[pointAgentInView[0]].length; w++)
					if (position[0] + w < photo.getWidth())
						pixelsOldDirection += photo.getPixel(position[0] + w, position[1]) & 0xff;
			}
		} else {
			if (dir > 0) {
				for (int w = 1; w <= view[pointAgentInView[0]].length / 2; w++)
					if (position[0] + w < photo.getWidth())
						pixelsNewDirection += photo.getPixel(position[0] + w, position[1]) & 0xff;
			} else {
				for (int w = 1; w <= view[pointAgentInView[0]].length / 2; w++)
					if (position[0] - w >= 0)
						pixelsNewDirection += photo.getPixel(position[0] - w, position[1]) & 0xff;
			}
			if (facing == 'u') {
				for (int h = 1; h < view.length; h++)
					if (position[1] - h >= 0)
						pixelsOldDirection += photo.getPixel(position[0], position[1] - h) & 0xff;
			} else {
				for (int h = 1; h < view.length; h++)
					if (position[1] + h < photo.getHeight())
						pixelsOldDirection += photo.getPixel(position[0], position[1] + h) & 0xff;
			}
		}
		// both sides nearly black: check behind the agent, then the opposite side
		if (pixelsNewDirection <= view.length * 25.5F / 2.0F && pixelsOldDirection <= view.length * 25.5F / 2.0F) {
			// Both sums count as dark at or below view.length * 25.5 / 2, which is 38.25 when the
			// view has 3 rows.
			pixelsNewDirection = 0;
			if (facing == 'u') {
				for (int h = 1; h < view.length; h++)
					if (position[1] + h < photo.getHeight())
						pixelsNewDirection += photo.getPixel(position[0], position[1] + h) & 0xff;
			} else if (facing == 'd') {
				for (int h = 1; h < view.length; h++)
					if (position[1] - h >= 0)
						pixelsNewDirection += photo.getPixel(position[0], position[1] - h) & 0xff;
			} else if (facing == 'l') {
				for (int w = 1; w < view[pointAgentInView[0]].length; w++)
					if (position[0] + w < photo.getWidth())
						pixelsNewDirection += photo.getPixel(position[0] + w, position[1]) & 0xff;
			} else {
				for (int w = 1; w < view[pointAgentInView[0]].length; w++)
					if (position[0] - w >= 0)
						pixelsNewDirection += photo.getPixel(position[0] - w, position[1]) & 0xff;
			}
			// A bright enough sum behind the agent turns dir into 2 or -2, which becomes a 180
			// degree turn below.
			if (pixelsNewDirection > view.length * 25.5F / 2.0F) {
				if (dir > 0)
					dir++;
				else
					dir--;
			} else {
				pixelsNewDirection = 0;
				if (facing == 'u' || facing == 'd') {
					// check the opposite side of the agent; turning there is 90 degrees against dir
					if (dir > 0) {
						for (int w = 1; w <= view[pointAgentInView[0]].length / 2; w++)
							if (position[0] - w >= 0)
								pixelsNewDirection += photo.getPixel(position[0] - w, position[1]) & 0xff;
						dir = -dir;
					} else {
						for (int w = 1; w <= view[pointAgentInView[0]].length / 2; w++)
							if (position[0] + w < photo.getWidth())
								pixelsNewDirection += photo.getPixel(position[0] + w, position[1]) & 0xff;
						dir = -dir;
					}
				} else {
					if (dir > 0) {
						for (int h = 1; h <= view.length / 2; h++)
							if (position[1] - h >= 0)
								pixelsNewDirection += photo.getPixel(position[0], position[1] - h) & 0xff;
						dir = -dir;
					} else {
						for (int h = 1; h <= view.length / 2; h++)
							if (position[1] + h < photo.getHeight())
								pixelsNewDirection += photo.getPixel(position[0], position[1] + h) & 0xff;
						dir = -dir;
					}
				}
			}
		}
		if (debugging)
			ErrorLog.addEntry("\t by " + dir);
		// Here facingNr numbers 'u', 'r', 'd', 'l' as 0 to 3, and 'd' and 'l' subtract dir, so a
		// positive dir always turns toward larger x or y. Example: facing 'l' with dir 1 gives 3-1
		// = 2, which is 'd'; facing 'u' with dir -1 gives -1, wrapped to 3. A tie keeps the
		// facing.
		if (pixelsNewDirection > pixelsOldDirection) {
			switch (facing) {
				case 'u' :
					facingNr = 0;
					facingNr += dir;
					break;
				case 'd' :
					facingNr = 2;
					facingNr -= dir;
					break;
				case 'l' :
					facingNr = 3;
					facingNr -= dir;
					break;
				case 'r' :
					facingNr = 1;
					facingNr += dir;
					break;
				default :
					break;
			}
			if (facingNr > 3)
				facingNr -= 4;
			else if (facingNr < 0)
				facingNr += 4;
			facing = Constants.DIRECTIONS[facingNr];
			if (debugging)
				ErrorLog.addEntry("\t Switched to " + facing);
		} else {
			if (debugging)
				ErrorLog.addEntry("\t New direction is not brighter than old direction (" + pixelsNewDirection + "<="
						+ pixelsOldDirection + ")");
		}
		// switching facing cancels the last move
		moveTo[0] = 0;
		moveTo[1] = 0;
	}

	/*
	 * Marks (or erases) every pixel of the last move, so steps of 2 leave no gaps
	 */
	private void markPath(Bitmap photo, int colorFound) {
		// Paints from lastPositions[0], where the move started, stepping x and y together until
		// each reaches its own count, so the end pixel is left as the start of the next segment.
		// Example: a move of 2/1 from 10/10 paints 10/10 and 11/11 but not 12/11. A zero move
		// paints nothing.
		int xSteps = Math.abs(moveTo[0]), ySteps = Math.abs(moveTo[1]), xOffset = 0, yOffset = 0, xdir, ydir;
		if (moveTo[0] >= 0)
			xdir = 1;
		else
			xdir = -1;
		if (moveTo[1] >= 0)
			ydir = 1;
		else
			ydir = -1;
		while (xOffset < xSteps || yOffset < ySteps) {
			if (erasePath)
				photo.setPixel(lastPositions[0][0] + xdir * xOffset,
						lastPositions[0][1] + ydir * yOffset, 0);
			else
				photo.setPixel(lastPositions[0][0] + xdir * xOffset,
						lastPositions[0][1] + ydir * yOffset, colorFound);
			if (xOffset < xSteps)
				xOffset++;
			if (yOffset < ySteps)
				yOffset++;
		}
		// Erasing covers one segment only.
		if (erasePath)
			erasePath = false;
	}

}
