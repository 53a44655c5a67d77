/*
 * Animates a bar of fifty boxes split between two sides: the left side fills upward from box 1 and
 * the right side fills downward from box 50, one box per asynchronous task. Each instance runs two
 * independent chains of tasks. Each task waits in the background while the shared pause flag is
 * down, then paints one box on the main thread and queues the next task. A static counter caps the
 * tasks across all instances. When a chain would exceed it, the whole bar is painted at once in
 * its end state instead. InlineResultScrollListener lowers and raises the pause flag as the list
 * scrolls.
 */
package com.valvoza.soh.helper;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.valvoza.soh.R;

public class InlineResultAnimation {

    /**
     * Counts tasks queued or running across every instance. The constructor adds two, each further
     * link in a chain adds one, and each task's completion on the main thread takes one off.
     */
    public static int activeTasks = 0;
    /**
     * Budget for activeTasks. With 4 and no completions, a first instance raises the count to 2
     * and a second to 4. A third finds that 4 is not below 4 and paints its end state at once.
     */
    public static int maxTasks = 4;
    /**
     * Shared by all instances. While false, background tasks keep sleeping instead of finishing,
     * so no box anywhere gets painted until it turns true again.
     */
    public static boolean shouldAnimate = true;
    /**
     * Next step for each side, starting at 1. A step is painted and then incremented, and a chain
     * stops once its step passes that side's box count.
     */
    public int leftCurrentStep, rightCurrentStep;
    /**
     * The view whose inlineResultBox1 to inlineResultBox50 children are painted. Ids it does not
     * contain come back null and are skipped.
     */
    private View pollView;
    /**
     * Boxes to fill on each side. Left step s paints box s and right step s paints box 51 - s, so
     * with 30 and 20 the sides meet between boxes 30 and 31 and every box is painted.
     */
    private int leftboxes, rightboxes;

    /**
     * Sets both chains to step 1 and tries to start them. Counts of 0 still start tasks when under
     * budget. Those tasks only release their slot, because their onPostExecute finds step 1
     * already past a count of 0.
     */
    public InlineResultAnimation(View inPollView, int inLeft, int inRight) {

        pollView = inPollView;
        leftboxes = inLeft;
        rightboxes = inRight;

        // Steps start at 1 because the switch cases and the box ids are numbered from 1.
        leftCurrentStep = 1;
        rightCurrentStep = 1;

        try {
            if (activeTasks < maxTasks) {
                // execute() on AsyncTask's default executor runs tasks one after another. The left
                // and right chains therefore interleave rather than run side by side, and a task
                // sleeping while paused holds back every task queued behind it.
                new AnimateLeftThreadTask().execute();
                new AnimateRightThreadTask().execute();
                // two tasks started, each decrements the counter when done
                activeTasks += 2;
            } else if (leftCurrentStep <= leftboxes || rightCurrentStep <= rightboxes) {
                // Over the task budget, so skip the animation and paint the end state, when
                // either side has a box to paint.
                this.finishInlineResult();
            }
        } catch (Exception e) {
            // A failed start also falls back to the end state, under the same condition.
            if (leftCurrentStep <= leftboxes || rightCurrentStep <= rightboxes) {
                this.finishInlineResult();
            }
        }
    }

    /**
     * Runs on the main thread when a left task finishes. It paints the box for the current left
     * step and advances the step. It then queues the next left task while boxes remain, or paints
     * the whole bar if the task budget is used up.
     */
    public void animateLeft() {

        View leftAnimation = null;

        // Maps each step to the box with the same number, so step 7 is inlineResultBox7. Steps
        // above 50 match no case, so nothing is painted but the step still advances.
        switch (leftCurrentStep) {
            case 1:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox1);
                break;
            case 2:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox2);
                break;
            case 3:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox3);
                break;
            case 4:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox4);
                break;
            case 5:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox5);
                break;
            case 6:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox6);
                break;
            case 7:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox7);
                break;
            case 8:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox8);
                break;
            case 9:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox9);
                break;
            case 10:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox10);
                break;
            case 11:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox11);
                break;
            case 12:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox12);
                break;
            case 13:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox13);
                break;
            case 14:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox14);
                break;
            case 15:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox15);
                break;
            case 16:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox16);
                break;
            case 17:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox17);
                break;
            case 18:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox18);
                break;
            case 19:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox19);
                break;
            case 20:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox20);
                break;
            case 21:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox21);
                break;
            case 22:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox22);
                break;
            case 23:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox23);
                break;
            case 24:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox24);
                break;
            case 25:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox25);
                break;
            case 26:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox26);
                break;
            case 27:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox27);
                break;
            case 28:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox28);
                break;
            case 29:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox29);
                break;
            case 30:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox30);
                break;
            case 31:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox31);
                break;
            case 32:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox32);
                break;
            case 33:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox33);
                break;
            case 34:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox34);
                break;
            case 35:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox35);
                break;
            case 36:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox36);
                break;
            case 37:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox37);
                break;
            case 38:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox38);
                break;
            case 39:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox39);
                break;
            case 40:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox40);
                break;
            case 41:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox41);
                break;
            case 42:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox42);
                break;
            case 43:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox43);
                break;
            case 44:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox44);
                break;
            case 45:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox45);
                break;
            case 46:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox46);
                break;
            case 47:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox47);
                break;
            case 48:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox48);
                break;
            case 49:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox49);
                break;
            case 50:
                leftAnimation = pollView.findViewById(R.id.inlineResultBox50);
                break;
        }

        // A box id missing from pollView gives null, and the step still counts as done.
        if (leftAnimation != null) {
            leftAnimation.setBackgroundColor(Color.parseColor("#3266b4"));
        }

        // The step advances before the check below, so the box just painted is never scheduled
        // again. With leftboxes 3, steps 1, 2 and 3 each paint a box and step 4 ends the chain.
        leftCurrentStep = leftCurrentStep + 1;

        // Only one new task is queued per painted box. Because onPostExecute released a slot just
        // before this call, a running chain holds at most one slot at a time.
        if (leftCurrentStep <= leftboxes) {
            try {
                // Compared with the shared count right after this chain's slot was released. With
                // a budget of 4 and three slots held elsewhere, 3 < 4 lets the chain continue.
                if (activeTasks < maxTasks) {
                    new AnimateLeftThreadTask().execute();
                    activeTasks += 1;
                } else if (leftCurrentStep <= leftboxes) {
                    // Over budget mid-animation, so the whole bar jumps to its end state,
                    // including boxes the right chain has not reached yet. That chain keeps
                    // running on its own.
                    this.finishInlineResult();
                }
            } catch (Exception e) {
                // A failure to queue the task also paints the end state, so the bar is still
                // filled when the chain cannot continue.
                if (leftCurrentStep <= leftboxes) {
                    this.finishInlineResult();
                }
            }
        }
    }

    /**
     * Mirrors animateLeft for the right side, painting from the far end. Step s paints box 51 - s,
     * so step 1 is box 50 and step 20 is box 31.
     */
    public void animateRight() {

        View rightAnimation = null;

        // Steps above 50 match no case, so they paint nothing but still advance.
        switch (rightCurrentStep) {
            case 1:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox50);
                break;
            case 2:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox49);
                break;
            case 3:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox48);
                break;
            case 4:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox47);
                break;
            case 5:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox46);
                break;
            case 6:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox45);
                break;
            case 7:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox44);
                break;
            case 8:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox43);
                break;
            case 9:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox42);
                break;
            case 10:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox41);
                break;
            case 11:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox40);
                break;
            case 12:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox39);
                break;
            case 13:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox38);
                break;
            case 14:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox37);
                break;
            case 15:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox36);
                break;
            case 16:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox35);
                break;
            case 17:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox34);
                break;
            case 18:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox33);
                break;
            case 19:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox32);
                break;
            case 20:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox31);
                break;
            case 21:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox30);
                break;
            case 22:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox29);
                break;
            case 23:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox28);
                break;
            case 24:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox27);
                break;
            case 25:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox26);
                break;
            case 26:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox25);
                break;
            case 27:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox24);
                break;
            case 28:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox23);
                break;
            case 29:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox22);
                break;
            case 30:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox21);
                break;
            case 31:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox20);
                break;
            case 32:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox19);
                break;
            case 33:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox18);
                break;
            case 34:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox17);
                break;
            case 35:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox16);
                break;
            case 36:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox15);
                break;
            case 37:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox14);
                break;
            case 38:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox13);
                break;
            case 39:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox12);
                break;
            case 40:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox11);
                break;
            case 41:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox10);
                break;
            case 42:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox9);
                break;
            case 43:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox8);
                break;
            case 44:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox7);
                break;
            case 45:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox6);
                break;
            case 46:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox5);
                break;
            case 47:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox4);
                break;
            case 48:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox3);
                break;
            case 49:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox2);
                break;
            case 50:
                rightAnimation = pollView.findViewById(R.id.inlineResultBox1);
                break;
        }

        if (rightAnimation != null) {
            rightAnimation.setBackgroundColor(Color.parseColor("#ec322a"));
        }

        // Uses the same advance-then-check order as animateLeft. With rightboxes 2, boxes 50 and
        // 49 are painted and step 3 ends the chain.
        rightCurrentStep = rightCurrentStep + 1;

        if (rightCurrentStep <= rightboxes) {
            try {
                if (activeTasks < maxTasks) {
                    new AnimateRightThreadTask().execute();
                    activeTasks += 1;
                } else if (rightCurrentStep <= rightboxes) {
                    this.finishInlineResult();
                }
            } catch (Exception e) {
                if (rightCurrentStep <= rightboxes) {
                    this.finishInlineResult();
                }
            }
        }
    }

    /**
     * Paints all fifty boxes at once, with no task involved. Boxes 1 to leftboxes take the left
     * colour and every other box takes the right colour, whatever rightboxes is. With leftboxes
     * 30, boxes 1–30 are left and 31–50 are right. With leftboxes 0, all fifty are right.
     */
    public void finishInlineResult() {

        // x runs from 1 to 50, and the switch maps it to the box with the same number, as in
        // animateLeft.
        for (int x = 1; x <= 50; x++) {
            View animateBox = null;

            switch (x) {
                case 1:
                    animateBox = pollView.findViewById(R.id.inlineResultBox1);
                    break;
                case 2:
                    animateBox = pollView.findViewById(R.id.inlineResultBox2);
                    break;
                case 3:
                    animateBox = pollView.findViewById(R.id.inlineResultBox3);
                    break;
                case 4:
                    animateBox = pollView.findViewById(R.id.inlineResultBox4);
                    break;
                case 5:
                    animateBox = pollView.findViewById(R.id.inlineResultBox5);
                    break;
                case 6:
                    animateBox = pollView.findViewById(R.id.inlineResultBox6);
                    break;
                case 7:
                    animateBox = pollView.findViewById(R.id.inlineResultBox7);
                    break;
                case 8:
                    animateBox = pollView.findViewById(R.id.inlineResultBox8);
                    break;
                case 9:
                    animateBox = pollView.findViewById(R.id.inlineResultBox9);
                    break;
                case 10:
                    animateBox = pollView.findViewById(R.id.inlineResultBox10);
                    break;
                case 11:
                    animateBox = pollView.findViewById(R.id.inlineResultBox11);
                    break;
                case 12:
                    animateBox = pollView.findViewById(R.id.inlineResultBox12);
                    break;
                case 13:
                    animateBox = pollView.findViewById(R.id.inlineResultBox13);
                    break;
                case 14:
                    animateBox = pollView.findViewById(R.id.inlineResultBox14);
                    break;
                case 15:
                    animateBox = pollView.findViewById(R.id.inlineResultBox15);
                    break;
                case 16:
                    animateBox = pollView.findViewById(R.id.inlineResultBox16);
                    break;
                case 17:
                    animateBox = pollView.findViewById(R.id.inlineResultBox17);
                    break;
                case 18:
                    animateBox = pollView.findViewById(R.id.inlineResultBox18);
                    break;
                case 19:
                    animateBox = pollView.findViewById(R.id.inlineResultBox19);
                    break;
                case 20:
                    animateBox = pollView.findViewById(R.id.inlineResultBox20);
                    break;
                case 21:
                    animateBox = pollView.findViewById(R.id.inlineResultBox21);
                    break;
                case 22:
                    animateBox = pollView.findViewById(R.id.inlineResultBox22);
                    break;
                case 23:
                    animateBox = pollView.findViewById(R.id.inlineResultBox23);
                    break;
                case 24:
                    animateBox = pollView.findViewById(R.id.inlineResultBox24);
                    break;
                case 25:
                    animateBox = pollView.findViewById(R.id.inlineResultBox25);
                    break;
                case 26:
                    animateBox = pollView.findViewById(R.id.inlineResultBox26);
                    break;
                case 27:
                    animateBox = pollView.findViewById(R.id.inlineResultBox27);
                    break;
                case 28:
                    animateBox = pollView.findViewById(R.id.inlineResultBox28);
                    break;
                case 29:
                    animateBox = pollView.findViewById(R.id.inlineResultBox29);
                    break;
                case 30:
                    animateBox = pollView.findViewById(R.id.inlineResultBox30);
                    break;
                case 31:
                    animateBox = pollView.findViewById(R.id.inlineResultBox31);
                    break;
                case 32:
                    animateBox = pollView.findViewById(R.id.inlineResultBox32);
                    break;
                case 33:
                    animateBox = pollView.findViewById(R.id.inlineResultBox33);
                    break;
                case 34:
                    animateBox = pollView.findViewById(R.id.inlineResultBox34);
                    break;
                case 35:
                    animateBox = pollView.findViewById(R.id.inlineResultBox35);
                    break;
                case 36:
                    animateBox = pollView.findViewById(R.id.inlineResultBox36);
                    break;
                case 37:
                    animateBox = pollView.findViewById(R.id.inlineResultBox37);
                    break;
                case 38:
                    animateBox = pollView.findViewById(R.id.inlineResultBox38);
                    break;
                case 39:
                    animateBox = pollView.findViewById(R.id.inlineResultBox39);
                    break;
                case 40:
                    animateBox = pollView.findViewById(R.id.inlineResultBox40);
                    break;
                case 41:
                    animateBox = pollView.findViewById(R.id.inlineResultBox41);
                    break;
                case 42:
                    animateBox = pollView.findViewById(R.id.inlineResultBox42);
                    break;
                case 43:
                    animateBox = pollView.findViewById(R.id.inlineResultBox43);
                    break;
                case 44:
                    animateBox = pollView.findViewById(R.id.inlineResultBox44);
                    break;
                case 45:
                    animateBox = pollView.findViewById(R.id.inlineResultBox45);
                    break;
                case 46:
                    animateBox = pollView.findViewById(R.id.inlineResultBox46);
                    break;
                case 47:
                    animateBox = pollView.findViewById(R.id.inlineResultBox47);
                    break;
                case 48:
                    animateBox = pollView.findViewById(R.id.inlineResultBox48);
                    break;
                case 49:
                    animateBox = pollView.findViewById(R.id.inlineResultBox49);
                    break;
                case 50:
                    animateBox = pollView.findViewById(R.id.inlineResultBox50);
                    break;
            }

            // The split depends only on leftboxes, so a leftboxes of 50 or more leaves no box in
            // the right colour.
            if (x <= leftboxes) {
                if (animateBox != null) {
                    animateBox.setBackgroundColor(Color.parseColor("#3266b4"));
                }
            } else {
                if (animateBox != null) {
                    animateBox.setBackgroundColor(Color.parseColor("#ec322a"));
                }
            }
        }
    }

    /**
     * One link of the left chain. The background part only waits, and all view changes happen in
     * onPostExecute on the main thread.
     */
    private class AnimateLeftThreadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                // Polls the shared flag every 500 ms while paused. It returns at once when
                // animation is allowed or the left side is already done. An interrupted sleep ends
                // the wait early, and the box is painted anyway.
                while (leftCurrentStep <= leftboxes && !shouldAnimate) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Releases the slot taken when this task was queued. It runs before animateLeft checks
            // the budget, so the chain can take the slot back for its next link.
            activeTasks -= 1;
            // A side with no boxes left, such as one with leftboxes 0, ends here having only
            // released its slot.
            if (leftCurrentStep <= leftboxes) {
                animateLeft();
            }
        }
    }

    /**
     * Works like the left task, but for the right chain, its step and its count.
     */
    private class AnimateRightThreadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... param) {
            try {
                while (rightCurrentStep <= rightboxes && !shouldAnimate) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Released before animateRight re-checks the budget, as on the left side.
            activeTasks -= 1;
            if (rightCurrentStep <= rightboxes) {
                animateRight();
            }
        }
    }
}
