package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.em;

import java.util.Arrays;

public class MVGauss {
	
	private static final double E = Math.E;
	private double scale;
	private double[] difVecTmp1;
	private double[] difVecTmp2;
	
	private int order = 2;
	private double[] mean;
	private double[][] sigma;
	private double[][] sigmaInv;

	/**
	 * constructor - MVGauss of the given order
	 * 
	 * @param int order - number of dimensions/variables - parameter k
	 */
	public MVGauss (int order)
	{
		this.order = order;
		init();
	}

	

	/**
	 * allocates vectors of size order and sets sigma to the identity matrix
	 */
	private void init()
	{
		mean = new double[order];
		difVecTmp1 = new double[order];
		difVecTmp2 = new double[order];
		sigma = new double[order][order];
		for (int i=0;i<order;i++)
			sigma[i][i]=1.0;
		sigmaInv = inverse(sigma);
	}

	/**
	 * Update mean and covariance for new iteration 
	 * 
	 * @param double[] mean - new mean
	 * @param double[][] sigma - new covariance 
	 */
	public MVGauss update(double[] mean, double[][] sigma)
	{
		this.mean = mean;
		this.sigma = sigma;
		sigmaInv = inverse(sigma);
		scale = 1/ Math.sqrt(Math.pow(2*Math.PI, order)*determinant(sigma));
		return this;
	}

	/**
	 *  multivariate gaussian density 
	 *  
	 * @param double[] xi - vector  
	 * @return double density value
	 */
	public double density(double xi[])
	{
       double r=0.0;
       for (int i=0;i< difVecTmp1.length; i++)
       {
    	   difVecTmp1[i] = xi[i]- mean[i];
           difVecTmp2[i]=0.0;
       }

       for (int i=0;i<difVecTmp1.length;i++)
		    for (int j=0;j<order;j++)
		    	difVecTmp2[i]+=difVecTmp1[j]*sigmaInv[i][j];

	   for (int i=0;i<order;i++)
	      r+= difVecTmp2[i]*difVecTmp1[i];

	   return scale*Math.pow(E,-0.5*r);

	}

	/*
	 * access functions
	 */
	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @return the mean
	 */
	public double[] getMi() {
		return mean;
	}

	/**
	 * @param mi the mean to set
	 */
	public void setMi(double[] mi) {
		this.mean = mi;
	}

	/**
	 * @return the sigma
	 */
	public double[][] getSigma() {
		return sigma;
	}

	/**
	 * set Sigma and inverse Sigma
	 * @param sigma the sigma to set
	 */
	public void setSigma(double[][] sigma) {
		this.sigma = sigma;
		sigmaInv = inverse(sigma);
		scale = 1/ Math.sqrt(Math.pow(2*Math.PI, order)*determinant(sigma));
	}

	@Override
	public String toString() {
		return "MMGauss [order k="+order+", mi="+Arrays.toString(mean)+", sigma=\n"+ printMatrix(sigma) +"]";
	}


	/**
	 * Matrix multiplication 
	 * @param double[][] a - n m 
	 * @param double[][] b - m k (temporary)
	 * @param double[][] c - n k (product)
	 * @return double[][] - product a*b
	 */
	private static double[][] multiplyMatrices(double[][] a, 
            double[][] b, double[][] c)
	{
		for (int i=0; i<a.length;i++)
		{ 
			for (int j=0; j< b.length; j++)
			{
				for (int k=0; k< b.length; k++)
				{
					c[i][j]+=a[i][k]*b[k][j];
				}
			}
		}
		return c;
	}
	
	/**
	 * Print matrix a
	 * @param double[][] a
	 * @return String 
	 */
	public static String printMatrix(double[][] a)
	{
		StringBuffer s = new StringBuffer();
		for (int i=0; i<a.length;i++)
		{ 
			for (int j=0; j< a.length; j++)
			{
				s.append("\t" + a[i][j]);
			}
			s.append("\n");
		}
		return s.toString();
	}
	
	/**
	 * Determinat of matrix
	 * @param double[][] a - nxn 
	 * @return double determinat value
	 */
	private static double determinant(double[][] mat)
	{	  
        //single element
        if(mat.length == 1) 
        { 
            return mat[0][0]; 
        } 
        
        //two elements
        if(mat.length == 2) 
        { 
            return mat[0][0] * mat[1][1] - mat[0][1] * mat[1][0]; 
        } 
        
        double det = 0; 
        for(int i = 0; i < mat[0].length; i++) 
        { 
          double temp[][] = submatrix(mat,0,i); 
          det+=Math.pow(-1,i) * mat[0][i] *  determinant(temp); 
        } 
        return det; 
	}
	
	/**
	 * Inverse matrix
	 * @param double[][] a - nxn 
	 * @return double[][] inverse matrix
	 */
	private static double[][] inverse(double[][] mat)
	{
		double[][] inv = new double[mat.length][mat.length];
		
		for (int i = 0;i < mat.length;i++) 
        { 
            for (int j = 0;j < mat[i].length;j++) 
            { 
                double[][] temp = submatrix(mat,i,j); 
                double determinant = determinant(temp); 
                inv[i][j] = Math.pow(-1, i+j) * determinant; 
            } 

        } 
		double det = 1 / determinant(mat); 
        // transpose the cofactor matrix and scale by 1/det
        for (int i = 0; i < inv.length; i++) 
        {
        	for (int j = 0; j <= i; j++) 
            {
        		double temp = inv[i][j];
        		inv[i][j]=inv[j][i]*det;
        		inv[j][i]=temp*det;
            } 
        } 

        return inv;
	}
	
	/**
	 * Submatrix - row x col is missing
	 * @param double[][] a - matrix nxn 
	 * @return double[][] (n-1)x(n-1) submatrix
	 */
	private static double[][] submatrix(double[][] mat,int row,int col)
	{
		double temp[][] = new double[mat.length-1][mat.length-1]; 
		for (int as=0;as<mat.length;as++) 
		{ 
		    if (as == row)
		    	continue; 
		     
		for (int b=0;b<mat[as].length;b++) 
		{ 
			if (b == col) 
			{ 
				continue; 
			} 
		   
			temp[(as > row)? (as-1) : as][(b > col)?(b-1):b] = mat[as][b]; 
		} 
		} 
		return temp;
	}

	
}
