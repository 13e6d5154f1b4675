package com.example.trocha

// Tipos de vegetación y rocas del escenario.
enum class Plant {
    /**
     * Each value names a kind of vegetation or rock placed in the scenery.
     */
    PINE,
    BROADLEAF,
    WAX_PALM,    // palma de cera
    JUNGLE_PALM,
    FRAILEJON,   // frailejón
    CACTUS,
    SHRUB,       // matorral
    TUFT,        // mata
    BOULDER,     // roca
    EUCALYPTUS,
    ACACIA,
    FERN,
    STUMP,       // tocón
    FALLEN_LOG,  // tronco caído
    ROOT_CLUSTER
}
