package com.renreria.mate.controller;

import android.graphics.Color;
import android.graphics.Paint;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokePaint;

/**
 * Shared ink tool settings. The paints and the spark path builder are created once and shared, so
 * every caller gets the same mutable instance.
 */
public class ToolConfig {
	
	// ----------------------------------------------------------------
	// Common properties / configuration
	// ----------------------------------------------------------------
	public static final float BOUNDARY_FLATTENING_TOLERANCE = 0.025f;	// Boundary flattening tolerance
	
	// ----------------------------------------------------------------
	// Pressure properties / configuration
	// ----------------------------------------------------------------
	public static final float NORMALIZATION_MIN_PRESSURE = 0.0f;
	/**
	 * Pressure normalizes into the 0..1 range before it is mapped onto stroke width.
	 */
	public static final float NORMALIZATION_MAX_PRESSURE = 1.0f;
	/**
	 * Width range produced from normalized pressure, from 1 at minimum pressure up to 2 at
	 * maximum.
	 */
	public static final float PRESSURE_MIN_VALUE = 1.0f;
	public static final float PRESSURE_MAX_VALUE = 2.0f;
	
	/**
	 * Both are NaN. The spark builder below passes NaN literals rather than these constants, so
	 * changing these does not affect it.
	 */
	public static final float PRESSURE_START_VALUE = Float.NaN;
	public static final float PRESSURE_FINAL_VALUE = Float.NaN;
	
	public static final float PRESSURE_FUNCTION_PARAMETER = 1.0f;
	public static final PathBuilder.PropertyFunction PRESSURE_FUNCTION = PathBuilder.PropertyFunction.Power;

	// ----------------------------------------------------------------
	// Spark pressure properties / configuration
	// ----------------------------------------------------------------
	public static final float NORMALIZATION_MIN_SPARK_PRESSURE = 0.0f;
	/**
	 * Spark pressure arrives in raw units from 0 to 1024, not 0 to 1. For example, a raw 512
	 * normalizes to 0.5.
	 */
	public static final float NORMALIZATION_MAX_SPARK_PRESSURE = 1024.0f;

	// ----------------------------------------------------------------
	// Eraser properties / configuration
	// ----------------------------------------------------------------
	
	public static final float ERASER_MIN_VALUE = 5.0f;
	public static final float ERASER_MAX_VALUE = 50.0f;
	
	public static final float ERASER_START_VALUE = Float.NaN;
	public static final float ERASER_FINAL_VALUE = Float.NaN;

	// ----------------------------------------------------------------
	// Speed properties / configuration
	// ----------------------------------------------------------------
	public static final float NORMALIZATION_SPEED_MIN_VALUE = 100.0f;
	/**
	 * Speed normalization window, 100 to 4000, paired with the 1..2 output range below.
	 */
	public static final float NORMALIZATION_SPEED_MAX_VALUE = 4000.0f;
	public static final float SPEED_MIN_VALUE = 1.0f;
	public static final float SPEED_MAX_VALUE = 2.0f;
	
	public static final float SPEED_START_VALUE = Float.NaN;
	public static final float SPEED_FINAL_VALUE = Float.NaN;

	public static final float SPEED_FUNCTION_PARAMETER = 1.0f;
	/**
	 * This aliases PRESSURE_FUNCTION, so changing the pressure function also changes the speed
	 * function.
	 */
	public static final PathBuilder.PropertyFunction SPEED_FUNCTION = PRESSURE_FUNCTION;
	
	public static final float SPEED_MIN_MOVEMENT = 2.0f;	// Minimum point to point distance to be considered for speed calculation
	
	// ----------------------------------------------------------------
	// Stroke paint / config
	// ----------------------------------------------------------------
	private static volatile StrokePaint strokePaint;
	private static volatile StrokePaint eraserPaint;
	public static final int DEFAULT_STROKE_COLOR = Color.BLACK;

	/**
	 * Returns a stroke paint instance with the appropriate default
	 * config for generating the strokes
	 * 
	 * @return the shared stroke paint
	 */
	public static StrokePaint getStrokePaint() {
		// Double-checked creation. The outer check avoids taking the class lock once the paint
		// exists.
		if (strokePaint == null) {
			synchronized (ToolConfig.class) {
				if (strokePaint == null) {
					StrokePaint paint = new StrokePaint(new SolidColorBrush());
					paint.setColor(DEFAULT_STROKE_COLOR);
					paint.setWidth(Float.NaN);
					strokePaint = paint;
				}
			}
		}

		// This is the shared instance, so changing its color or width affects every caller.
		return strokePaint;
	}
	
	/**
	 * Returns a new anti-aliased paint in the default stroke color.
	 * 
	 * @return a new paint
	 */
	public static Paint getStrokePathPaint() {
		// Unlike the StrokePaint getters, this builds a new Paint on every call, so callers may
		// modify it freely.
		Paint paint = new Paint();
		paint.setColor(DEFAULT_STROKE_COLOR);
		paint.setAntiAlias(true);  
		return paint;
	}

	
	/**
	 * Returns an eraser paint instance with the appropriate default
	 * config for erasing components
	 * 
	 * @return the shared eraser paint
	 */
	public static StrokePaint getEraserPaint() {
		if ( eraserPaint== null) {
			synchronized (ToolConfig.class) {
				if (eraserPaint == null) {
					StrokePaint paint = new StrokePaint(new SolidColorBrush());
					// The eraser draws in white.
					paint.setColor(Color.WHITE);
					paint.setWidth(Float.NaN);
					eraserPaint = paint;
				}
			}
		}

		return eraserPaint;
	}

	// ----------------------------------------------------------------
	// Path Builder
	// ----------------------------------------------------------------	
	private static PressurePathBuilder sparkStrokePathBuilder;
	
	/**
	 * Returns a pressure path builder instance with the appropriate default
	 * config for generating the strokes
	 * 
	 * @return the shared pressure path builder
	 */
	public static PressurePathBuilder getSparkStrokePathBuilder() {
		if(sparkStrokePathBuilder == null) {
			synchronized (ToolConfig.class) {
				// Check again if constructor was called meanwhile
				if(sparkStrokePathBuilder == null) {
					sparkStrokePathBuilder = new PressurePathBuilder();
					// The spark builder normalizes against the 0..1024 spark range, not the 0..1
					// pressure range.
					sparkStrokePathBuilder.setNormalizationConfig(NORMALIZATION_MIN_SPARK_PRESSURE, NORMALIZATION_MAX_SPARK_PRESSURE);
					// Width maps to 1..2. The NaN literals ignore PRESSURE_START_VALUE and
					// PRESSURE_FINAL_VALUE.
					sparkStrokePathBuilder.setPropertyConfig(PathBuilder.PropertyName.Width, PRESSURE_MIN_VALUE, PRESSURE_MAX_VALUE, Float.NaN, Float.NaN, PRESSURE_FUNCTION, PRESSURE_FUNCTION_PARAMETER, false);
				}
			}
		}
	
		// There is one builder for all callers, so any state it keeps is shared.
		return sparkStrokePathBuilder;
	}

	// ----------------------------------------------------------------
	// Boundary Builder
	// ----------------------------------------------------------------	
	
	/**
	 * Returns a boundary builder instance with the appropriate default config
	 * 
	 * @return a new boundary builder
	 */
	public static BoundaryBuilder createBoundaryBuilder() {
		
		// Built fresh on every call, unlike the paints and the spark path builder.
		BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
		boundaryBuilder.setFlatteningTolerance(BOUNDARY_FLATTENING_TOLERANCE);
		return boundaryBuilder;
	}
	
	
	
}
