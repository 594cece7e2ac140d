/*
 * Five ordered growth stages, each carrying a numeric level, a Russian display title and a
 * description of what it unlocks.
 */
package com.branolia.kit

// Ordered Seed → System.
public enum class Stage(public val level: Int) {
    /**
     * Levels run 0 to 4 and match declaration order, so level equals ordinal.
     */
    SEED(0), CUBE(1), SATELLITE(2), PLANET(3), SYSTEM(4);

    public val title: String get() = when (this) {
        SEED -> "Зерно"
        CUBE -> "Кубик"
        SATELLITE -> "Спутник"
        PLANET -> "Планета"
        SYSTEM -> "Система"
    }

    // What this level makes possible.
    public val unlocked: String get() = when (this) {
        SEED -> "одна сессия, одна фраза за раз"
        CUBE -> "общая память топика, лицо оживает"
        SATELLITE -> "выбор тела и локальная модель"
        PLANET -> "линза планет и вложенные контексты"
        SYSTEM -> "звено агентов и длинная речь"
    }
}
