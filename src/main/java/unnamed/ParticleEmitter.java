/*
 * Simulates short-lived dots, each an int[5] of fixed-point x and y (shifted right 12 to get
 * pixels), x and y velocity, and life in ms starting at 3500. update moves them in 50 ms steps
 * under gravity and drops expired ones, render colours each by its remaining life, and spawn adds
 * one, doubling the arrays when full. The static palette is built by the first constructor only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ParticleEmitter {
    public int count;
    public int capacity;
    public int[][] particles;
    public int gravity;
    public int width;
    public int height;
    public int timer;
    public static int[] palette;

    public ParticleEmitter(final int width, final int height, final int gravity, boolean colorDisplay) {
        if (ParticleEmitter.palette == null) {
            ParticleEmitter.palette = new int[16];
            for (int i = 0; i < 16; ++i) {
                if (colorDisplay) {
                    // A 16-step linear blend between two RGB colours; without colour it alternates
                    // white and black.
                    ParticleEmitter.palette[i] = (((255 * i / 16 + 143 * (16 - i) / 16) << 16) | ((255 * i / 16 + 32 * (16 - i) / 16) << 8) | (127 * i / 16 + 0 * (16 - i) / 16));
                }
                else {
                    ParticleEmitter.palette[i] = (((i & 0x1) == 0x0) ? 16777215 : 0);
                }
            }
        }
        this.gravity = gravity;
        this.capacity = 25;
        this.width = width;
        this.height = height;
        this.particles = new int[this.capacity][];
        for (int j = 0; j < this.particles.length; ++j) {
            this.particles[j] = new int[5];
        }
    }

    public void render(final Graphics graphics) {
        for (int i = this.count - 1; i >= 0; --i) {
            final int[] particle = this.particles[i];
            // The index is 15 * life / 3500: 3500 gives 15 and 1750 gives 7, so the colour moves
            // toward index 0 as a particle ages.
            graphics.setColor(ParticleEmitter.palette[15 * particle[4] / 3500]);
            graphics.fillRect(particle[0] >> 12, particle[1] >> 12, 2, 2);
        }
    }

    public void update(final int elapsed) {
        this.timer += elapsed;
        for (int i = 0; i < this.count; ++i) {
            int remaining = this.timer;
            final int[] particle = this.particles[i];
            // Advance in fixed 50 ms steps; particles leaving the area expire
            while (remaining >= 50) {
                remaining -= 50;
                // Each 50 ms step moves a coordinate by 50 * velocity >> 10, so velocity is in
                // position units per 1024 ms; gravity adds to the y velocity the same way.
                particle[0] += 50 * particle[2] >> 10;
                particle[1] += 50 * particle[3] >> 10;
                particle[3] += 50 * this.gravity >> 10;
                if (particle[0] < 0 || particle[0] >= this.width || particle[1] >= this.height) {
                    particle[4] = 0;
                    remaining = 0;
                }
            }
            particle[4] -= elapsed;
            if (particle[4] <= 0) {
                --this.count;
                // Removal copies the last particle into this slot and repeats the index, so the
                // moved particle is still processed this call.
                if (i < this.count) {
                    System.arraycopy(this.particles[this.count], 0, particle, 0, 5);
                }
                --i;
            }
        }
        // Keeps the leftover under 50 ms for the next call; life still drops by the full elapsed
        // time.
        this.timer %= 50;
    }

    public void spawn(final int x, final int y, final int velocityX, final int velocityY) {
        if (this.count == this.capacity) {
            this.grow();
        }
        final int[] particle = this.particles[this.count++];
        particle[0] = x;
        particle[1] = y;
        particle[2] = velocityX;
        particle[3] = velocityY;
        particle[4] = 3500;
    }

    private void grow() {
        this.capacity <<= 1;
        final int[][] particles = new int[this.capacity][];
        System.arraycopy(this.particles, 0, particles, 0, this.particles.length);
        for (int i = this.particles.length; i < particles.length; ++i) {
            particles[i] = new int[5];
        }
        this.particles = particles;
    }
}
