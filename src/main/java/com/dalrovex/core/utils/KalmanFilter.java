package com.dalrovex.core.utils;

/**
 * The Kalman filter. See Wikipedia for more information on Kalman filters.
 *
 */
public class KalmanFilter
{
	/** Measurement noise */
	private double correctNoise;
	/** Process noise */
	private double processNoise;
	/** Measurement constant */
	private double correctConstant;
	/** Process constant */
	private double processConstant;
	/** Control signal constant (amplification factor for movement) */
	private double controlSign;
	
	/** Error covariance from previous run */
	private double errorCovariance;
	/** Previous estimate */
	private double estimate;
	
	/**
	 * Default constructor. Sets constants to 1, with initial error covariance also 1.
	 * @param correctNoise Measurement noise
	 * @param processNoise Process noise
	 * @param initialValue The initial value
	 */
	public KalmanFilter(double correctNoise, double processNoise, double initialValue)
	{
		// With all four constants at 1 the filter reduces to a scalar random walk: predict adds
		// deltaValue and processNoise, and correct blends estimate and measurement.
		this(correctNoise, processNoise, initialValue, 1, 1, 1, 1);
	}
	
	/**
	 * Constructor with user defined parameters.
	 * @param correctNoise Measurement noise
	 * @param processNoise Process noise
	 * @param initialValue The initial value
	 * @param correctConstant Measurement constant
	 * @param processConstant Process constant
	 * @param controlSign Control sign
	 * @param initialErrorCovariance Initial error covariance
	 */
	public KalmanFilter(double correctNoise, double processNoise, double initialValue, 
			double correctConstant, double processConstant, double controlSign, double initialErrorCovariance)
	{
		this.correctNoise = correctNoise;
		this.processNoise = processNoise;
		this.correctConstant = correctConstant;
		this.processConstant = processConstant;
		this.controlSign = controlSign;
		
		// Any positive value works here; a larger initial covariance makes the first correct()
		// lean harder toward the measurement.
		this.errorCovariance = initialErrorCovariance;
		this.estimate = initialValue;
	}
	
	/**
	 * The correcting function. Correct the Kalman filter with a measured value. See Wikipedia for an explanation
	 * of the parameters.
	 * @param measurementValue The measurement
	 */
	public void correct(double measurementValue)
	{
		//gain
		double kalmanGain;
		
		//error covariance
		double errorCovarianceCorrected;
		
		//estimate
		double estimateCorrected;
		
		//gain
		kalmanGain = errorCovariance * correctConstant / (errorCovariance * correctConstant * correctConstant + correctNoise);
		
		//estimate correction
		estimateCorrected = estimate + (kalmanGain * (measurementValue - (correctConstant * estimate)));
		
		//error covariance correction
		errorCovarianceCorrected = (1 - (kalmanGain * correctConstant)) * errorCovariance;
		
		// Covariance and estimate are both computed from the old values before either field is
		// written, so the two assignments can be swapped freely.
		this.errorCovariance = errorCovarianceCorrected;
		this.estimate = estimateCorrected;
	}
	
	/**
	 * The prediction function. Predict the next filter value with a change value. See Wikipedia for an explanation
	 * of the parameters.
	 * @param deltaValue The change value
	 */
	public void predict(double deltaValue)
	{
		//estimate
		double estimatePredicted;

		//error covariance
		double errorCovariancePredicted;
		
		//predicted estimate
		estimatePredicted = (processConstant * estimate) + (controlSign * deltaValue);
		
		//predicted error covariance
		errorCovariancePredicted = ((processConstant * errorCovariance) * processConstant) + processNoise;
		
		// Example with constants 1: covariance 1 and processNoise 0.4 become 1.4, so the next
		// correct() weighs the measurement more heavily.
		this.errorCovariance = errorCovariancePredicted;
		this.estimate = estimatePredicted;
	}
	
	/**
	 * Getter for the estimated value of the filter.
	 * @return Estimated value
	 */
	public double getEstimate()
	{
		// Reflects whichever of predict() or correct() ran last; nothing here resets state between
		// runs.
		return estimate;
	}
}
