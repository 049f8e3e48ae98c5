package dev.zenrorio;

/**
 * A detected opponent shot: which opponent, when, how much energy they spent, where they
 * were and the bearing from them to us.
 */
record OpponentShotEvent(
        long tick,
        String opponentName,
        double energyDrop,
        double opponentX,
        double opponentY,
        double bearingToUs) {
}
