# Stand-in for the Mask R-CNN segmentator that DapiDL's script imports. It runs each image through
# the loaded torch model and labels the connected regions of the output above BoxProbability; the
# tiling, batching and per-object options are accepted and not used.
import os

import numpy
import scipy.ndimage
import torch
from skimage.io import imread

from FiReTiTiPyLib import ImagesIO


class Segment:

    def MaskRCNN(self, inputs, keyword, model, device, CropSize=None, BorderEffectSize=None, InputsNormalizers=None,
                 BatchSize=None, CheckFullOverlap=None, ResultsDirPath=None, SaveIndividualObject=False, BoxProbability=0.5):
        names = sorted(n for n in os.listdir(inputs) if keyword in n and not n.startswith('.') and n.lower().endswith(('.png', '.tif', '.tiff')))
        for name in names:
            image = InputsNormalizers[0](imread(os.path.join(inputs, name)).astype(numpy.float32))
            with torch.no_grad():
                output = model(torch.from_numpy(image)[None, None].to(device))
            labels, count = scipy.ndimage.label(output.cpu().numpy().squeeze() > BoxProbability)
            ImagesIO.Write(labels, True, os.path.join(ResultsDirPath, os.path.splitext(name)[0] + ' - Labels.png'))
            print(name + ': ' + str(count) + ' nuclei')
