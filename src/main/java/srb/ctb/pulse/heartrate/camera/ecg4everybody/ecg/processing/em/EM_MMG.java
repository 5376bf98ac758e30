package srb.ctb.pulse.heartrate.camera.ecg4everybody.ecg.processing.em;

import android.util.Log;

import java.util.Arrays;

public class EM_MMG {
    private int n = 2;// number of populations

    private MVGauss[] components; // mixture components

    private double[] pi;// mixing weights
    private int maxIter = 5;

    private double[] samples;
    private double[][] responsibilities;


    /**
     * constructor - n MVGauss components of order n
     * @param int n - number of populations
     */
    public EM_MMG(int n) {
        this.n=n;
        pi = new double[n];
        components = new MVGauss[n];
        for (int i=0; i<n;i++)
            components[i]= new MVGauss(n);
    }

    /**
     * Calculate new pi and Sigma and means
     * @param samples
     * @param pi
     * @param means
     * @param sigmas
     */
    public void calc(double[][] samples, double[] pi, double[][] means, double[][][] sigmas)
    {
        double sumaj; // store sum of le densities bellow
        responsibilities = new double[samples.length][n];

        /// initial values for pi
        if (pi==null)
        {
            for (int i=0;i<n;i++)
            {
                this.pi[i]=1.0/n;
            }
        }
        else
        {
            double sum=0;
            for (int i=0;i<n;i++)
            {
                sum+=pi[i];
            }
            if (Math.round(sum)==1.0)
                this.pi=pi;
            else
            {
                for (int i=0;i<n;i++)
                {
                    this.pi[i]=1.0/this.n;
                }
            }
        }

        /// set mean and sigma
        for (int i=0;i<means.length;i++)
        {
            components[i].update(means[i], sigmas[i]);
        }

        // calculate responsibilities resp[rows=samples][cols = distributions]
        // iterate of maxIter parameter
        for (int iter=0; iter<maxIter; iter++)
        {
            for (int i=0;i<samples.length;i++) // for all samples (rows in samples/two dimesions)
            {
                sumaj=0.0;
                for (int j=0;j<n;j++)
                    sumaj+=this.pi[j]*components[j].density(samples[i]);
                
                for (int j=0;j<n;j++) {
                    responsibilities[i][j] = this.pi[j] * components[j].density(samples[i]) / sumaj;
                    if (Double.isNaN(responsibilities[i][j]))
                    {
                        Log.e("CTB", iter+". nan "+i+" "+j+" sumaj:"+sumaj+" dens:"+components[j].density(samples[i])+" xi:["+samples[i][0]+" "+samples[i][1]+"]");
                        responsibilities[i][j] = 0;
                    }
                }

            }


            //Estimate pi from responsibilites (summ of responsibilities per component divided by the total sum)
            double[] sumResp = new double[n];
            for (int i=0;i<n;i++)
            {
                sumResp[i] = 0.0;
                for (int k=0; k<samples.length;k++)
                    sumResp[i]+=responsibilities[k][i];
            }

            double sumOfnk=0;
            for (int i=0; i<n; i++) {
                sumOfnk+=sumResp[i];
            }
            for (int i=0; i<n; i++) {
                this.pi[i] = sumResp[i] / sumOfnk;
            }
            //  Calculate means  (k sups, l subs)
            for (int k=0; k<n;k++)
            {
                for (int l=0;l<components[k].getMi().length;l++)
                    components[k].getMi()[l]=0.0;
                for (int i=0; i<samples.length; i++) {
                    for (int l=0;l<components[k].getMi().length;l++)
                        components[k].getMi()[l] += responsibilities[i][k] * samples[i][l];
                }

                for (int l=0;l<components[k].getMi().length;l++)
                    components[k].getMi()[l] /= sumResp[k];
            }

// Calculate sigma  (k sups, l,m subs)
            for (int k=0; k<n;k++)
            {
                //clear sigma
                for (int l=0;l<components[k].getSigma().length;l++)
                    for (int m=0;m<components[k].getSigma().length;m++)
                        components[k].getSigma()[l][m]=0.0;

                for (int i=0; i<samples.length; i++) {
                    for (int l=0;l<components[k].getSigma().length;l++)
                        for (int m=0;m<components[k].getSigma().length;m++)
                            components[k].getSigma()[l][m] += responsibilities[i][k] * (samples[i][l] - components[k].getMi()[l]) * (samples[i][m] - components[k].getMi()[m]);
                }
                // divide with sum of responsibilities
                for (int l=0;l<components[k].getSigma().length;l++)
                    for (int m=0;m<components[k].getSigma().length;m++)
                        components[k].getSigma()[l][m]/=sumResp[k];
                // recompute the inverse and scale of the changed covariance
                components[k].setSigma(components[k].getSigma());
            }

        }
    }

    /**
     * @return the mixing weights
     */
    public double[] getPi() {
        return pi;
    }

    /**
     * @return the components
     */
    public MVGauss[] getNc() {
        return components;
    }

    @Override
    public String toString() {
        return "EM_MMG [pi="+Arrays.toString(pi) + ", nc=\n" + Arrays.toString(components) + "]";
    }


}
