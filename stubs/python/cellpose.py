# Stand-in for CellPose's command line (python -m cellpose), with the options that DapiDL passes:
# labels the connected regions above each image's Otsu threshold and writes them beside the image
# as <name>_cp_masks.tif (uint16, or uint32 beyond 65535 labels).
import argparse
import os

import numpy
import scipy.ndimage
from skimage.filters import threshold_otsu
from skimage.io import imread, imsave

parser = argparse.ArgumentParser()
parser.add_argument('--dir', required=True)
parser.add_argument('--pretrained_model')
parser.add_argument('--chan', type=int)
parser.add_argument('--use_gpu', action='store_true')
parser.add_argument('--diameter', type=float)
parser.add_argument('--flow_threshold', type=float)
parser.add_argument('--save_tif', action='store_true')
args = parser.parse_args()

for name in sorted(os.listdir(args.dir)):
    if name.startswith('.') or name.endswith('_cp_masks.tif') or not name.lower().endswith(('.png', '.tif', '.tiff')):
        continue
    image = imread(os.path.join(args.dir, name))
    labels, count = scipy.ndimage.label(image > threshold_otsu(image))
    masks = labels.astype(numpy.uint16 if count <= 65535 else numpy.uint32)
    imsave(os.path.join(args.dir, os.path.splitext(name)[0] + '_cp_masks.tif'), masks, check_contrast=False)
    print(name + ': ' + str(count) + ' masks')
