/*
 * Contract for components that receive each scanned-robot event.
 */
package dev.zenrorio;

import robocode.ScannedRobotEvent;

interface ScanReceiver extends RobotComponent {
    void onScannedRobot(ScannedRobotEvent event);
}
